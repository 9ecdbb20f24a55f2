package com.elvatix.qexpress.http.data;

import com.android.pc.ioc.internet.ResponseEntity;

/**
 * Called back on the requesting thread's looper with the server's answer.
 */
public interface OnDataGetListener {

	/**
	 * Success means HTTP 200; the JSON status field still has to be checked.
	 */
	void onGetDataSuccesed(ResponseEntity status);

	void onGetDataFailed(ResponseEntity status);
}
