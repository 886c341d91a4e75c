package com.syleren.extension;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The device's own position on the friends map.
 */
public class LptMyLocationOverlay extends MyLocationOverlay {

	public LptMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
