/*
 * Pairs a Bitmap with the URL it came from.
 */
package com.syleren.data;

import android.graphics.Bitmap;

/**
 * This class is used in Image Download Callbacks. 
 *
 */
public class GenericCallbackImage {

	public GenericCallbackImage(final String url, final Bitmap img) {
		fileUrl = url;
		image = img;
	}

	/**
	 * Equality ignores the image and compares URLs ignoring case, so the same URL written in
	 * another case matches.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (other instanceof GenericCallbackImage) {
			GenericCallbackImage imageCallback = (GenericCallbackImage) other;
			return imageCallback.fileUrl.equalsIgnoreCase(this.fileUrl);
		} else {
			return false;
		}
	}

	public String fileUrl;
	public Bitmap image;
}
