package com.syleren.data.map;

import android.app.Activity;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Map pin that carries the object it stands for (the cookie); each subclass builds the info view
 * shown for its kind of cookie.
 */
public abstract class LptOverlayItem extends OverlayItem
{
	public Object cookie;

	public LptOverlayItem(GeoPoint point, String title, String snippet, Object cookie)
	{
		super(point, title, snippet);
		this.cookie = cookie;
	}

	public Object getCookie()
	{
		return cookie;
	}

	/**
	 * Builds a new view describing the cookie; owner starts any activity the view's clicks open.
	 */
	public abstract View getInfoView(Activity owner);
}
