// Stand-in for the Maps add-on (map renderer): something MapView draws over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Called by MapView on each draw, once with shadow true and once with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
