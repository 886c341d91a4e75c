/*
 * Stands in for the device's media provider, so a test can hand the app a gallery picture whose
 * file path and orientation are known. Each call to add stores a path and orientation pair in a
 * static list and returns a content URI whose id is that pair's index. When the app queries that
 * URI, query reads the id back and answers a one-row cursor. On the first add in each new test
 * application, the list is emptied and the provider is registered under the media authority.
 */
package com.syleren;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's gallery, the host's part: the media provider answers, for a picture the gallery
 * app returns, its file path and orientation (in degrees, clockwise).
 */
public class Gallery extends ContentProvider {
	/**
	 * Each entry is {path, orientation}; an entry's index is the id in the URI that add returned
	 * for it.
	 */
	private static final List<Object[]> PICTURES = new ArrayList<>();
	/**
	 * The application the provider was last registered in. A change means a new test has started,
	 * so the earlier pictures no longer apply.
	 */
	private static Object registeredIn;

	/** Adds a picture file to the gallery and returns the URI that the gallery app hands back. */
	public static Uri add(String path, int orientation) {
		if (registeredIn != RuntimeEnvironment.getApplication()) {
			registeredIn = RuntimeEnvironment.getApplication();
			PICTURES.clear();
			// Must follow the clear: from here on, queries on the media authority reach this class
			// and look up ids in the emptied list.
			Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		}
		PICTURES.add(new Object[] {path, orientation});
		// Ids start at 0 within a test: the first picture gets .../images/media/0, the second
		// .../1.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PICTURES.size() - 1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The id is used directly as a list index, so only URIs that add returned in the current
		// test resolve.
		Object[] picture = PICTURES.get((int) ContentUris.parseId(uri));
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// Only orientation and file path get values, in whatever column order the caller asked
			// for. Any other requested column is null. For example, projection {DATA, ORIENTATION}
			// with a picture added as ("/a.jpg", 90) yields the row {"/a.jpg", 90}.
			row[i] = MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[i]) ? picture[1]
					: MediaStore.Images.ImageColumns.DATA.equals(projection[i]) ? picture[0] : null;
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every picture is reported as JPEG, whatever its path.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
