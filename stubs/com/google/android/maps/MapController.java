// Stand-in for the Maps add-on (map renderer): moves and zooms a MapView; moves end at once.
package com.google.android.maps;

import android.os.Handler;
import android.os.Looper;

public class MapController {

	private final MapView mMapView;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** May be called from any thread. */
	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point);
	}

	/** Moves the map, then posts whenDone to the UI thread as the end of the move. */
	public void animateTo(GeoPoint point, Runnable whenDone) {
		mMapView.moveTo(point);
		mUiHandler.post(whenDone);
	}

	/** Returns the zoom level set, clamped to the map's range. */
	public int setZoom(int zoomLevel) {
		return mMapView.zoomTo(zoomLevel);
	}
}
