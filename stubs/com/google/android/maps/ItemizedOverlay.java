// Stand-in for the Maps add-on (map renderer): an overlay of marked items built by populate().
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private volatile List<Item> mItems = new ArrayList<Item>();
	private volatile Item mFocus;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Sets the bounds so the marker's bottom middle sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/** Rebuilds the items from size() and createItem(i). */
	protected final void populate() {
		int count = size();
		List<Item> items = new ArrayList<Item>(count);
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Called when the item at index is tapped; true if the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Taps the item at index (what a touch on its marker would do) and returns onTap's result. */
	public boolean performTap(int index) {
		return onTap(index);
	}

	/** The focused item (null for none) is drawn on top of the others. */
	public void setFocus(Item item) {
		mFocus = item;
	}

	/** Draws each item's marker, or the default marker, at its point; no shadows. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point point = new Point();
		Item focus = mFocus;
		for (Item item : mItems) {
			if (item != focus) {
				drawItem(canvas, projection, item, point);
			}
		}
		if (focus != null) {
			drawItem(canvas, projection, focus, point);
		}
	}

	private void drawItem(Canvas canvas, Projection projection, Item item, Point point) {
		Drawable marker = (item.mMarker != null) ? item.mMarker : mDefaultMarker;
		if (marker == null) {
			return;
		}
		projection.toPixels(item.getPoint(), point);
		canvas.save();
		canvas.translate(point.x, point.y);
		marker.draw(canvas);
		canvas.restore();
	}
}
