// Stand-in for the AMap location SDK's error holder (what AMapLocation.getAMapException returns); 0 = no error.
package com.amap.api.location;

public class AMapException extends Exception {
	private final int errorCode;

	AMapException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
