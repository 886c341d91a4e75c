// Stand-in for the Maps add-on (map renderer): converts map points to screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Fills out (or a new Point when out is null) with the pixel position of in and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
