// Stand-in for the Maps add-on (map renderer): draws a plain background and the overlays, no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private ZoomControls mZoomControls;
	private volatile int mCenterLatitudeE6;
	private volatile int mCenterLongitudeE6;
	private volatile int mZoomLevel = MIN_ZOOM;
	private boolean mSatellite;
	private boolean mTraffic;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** The same parentless zoom in/out buttons on every call. */
	public View getZoomControls() {
		if (mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					zoomTo(mZoomLevel + 1);
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					zoomTo(mZoomLevel - 1);
				}
			});
		}
		return mZoomControls;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	/** No built-in controls are drawn; getZoomControls gives the only ones. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	public boolean isTraffic() {
		return mTraffic;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
		invalidate();
	}

	/**
	 * Linear projection around the map center: 256 * 2^zoom pixels span 360 degrees on both axes,
	 * the center sits in the middle of the view and north is up.
	 */
	public Projection getProjection() {
		// Latitude maps to pixels linearly in this stub, unlike the Mercator projection of the
		// Maps add-on, so points far from the center land away from where that add-on puts them.
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				Point result = (out != null) ? out : new Point();
				double pixelsPerE6 = Math.scalb(256.0, mZoomLevel) / 360000000.0;
				result.x = getWidth() / 2
						+ (int) Math.round((in.getLongitudeE6() - mCenterLongitudeE6) * pixelsPerE6);
				result.y = getHeight() / 2
						- (int) Math.round((in.getLatitudeE6() - mCenterLatitudeE6) * pixelsPerE6);
				return result;
			}
		};
	}

	void moveTo(GeoPoint center) {
		mCenterLatitudeE6 = center.getLatitudeE6();
		mCenterLongitudeE6 = center.getLongitudeE6();
		postInvalidate();
	}

	int zoomTo(int zoomLevel) {
		mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		postInvalidate();
		return mZoomLevel;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a solid color is drawn here, darker when satellite is on and unchanged by traffic,
		// where the Maps add-on draws map tiles under the overlays.
		canvas.drawColor(mSatellite ? Color.DKGRAY : Color.LTGRAY);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}
