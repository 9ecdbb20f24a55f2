/*
 * Holds a map LatLng built once from MyApplication's latitude and longitude at class
 * initialization.
 */
package com.elvatix.qexpress.constans;

import com.amap.api.maps.model.LatLng;
import com.elvatix.qexpress.application.MyApplication;

public class Constants {

	public static final LatLng MY_CHENGDU = new LatLng(MyApplication.Latitude,
			MyApplication.Longitude);
	
}
