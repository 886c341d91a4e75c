// Stand-in for the Maps add-on (map renderer): one marked point of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint mPoint;
	/** Null means the overlay's default marker is drawn. */
	Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
