/*
 * Caches, per Facebook user id, the places that user has checked in at two or more times, gathered
 * with one FQL multiquery. queryHeartedPlace answers at once from a wrapper whose cache is still
 * valid. Otherwise it resets that wrapper and sends the request built by getMultiQueryJson. The
 * async response is parsed by parseUserHeartedPlaces into the static cache, which getHeartedPlace
 * reads. The cache and targetFriendId are shared statics guarded by the class lock, and the
 * callback carries only a status, so callers read results through getHeartedPlace.
 */
package com.facebook.handlers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.data.FBHeartedPlace;
import com.facebook.data.FBHeartedPlaceWrapper;
import com.facebook.data.LptFBAyncRequestListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriendHeartedPlaceManager {
	private static final String TAG = FBFriendHeartedPlaceManager.class.getSimpleName();
	/**
	 * Entries are only added by parseUserHeartedPlaces and are reset in place when stale, never
	 * removed.
	 */
	private static HashMap<Long, FBHeartedPlaceWrapper> mUserHeartedPlaceCache = new HashMap<Long, FBHeartedPlaceWrapper>();
	/**
	 * Id of the user whose response is being parsed; parseUserHeartedPlaces reads it instead of
	 * taking a parameter.
	 */
	private static long targetFriendId;

	/**
	 * Returns null for a user with no entry; an existing entry may be reset and empty while a
	 * refresh is in flight.
	 */
	public static synchronized FBHeartedPlaceWrapper getHeartedPlace(long fbUserId) {
		return mUserHeartedPlaceCache.get(fbUserId);
	}

	public static synchronized void queryHeartedPlace(Context c, Facebook fb, Long fbUserId, final IFBListener callback) {
		// parseUserHeartedPlaces reads targetFriendId, so it is set to this call's id just before
		// this call's response is parsed.
		final long queryUserId = fbUserId;

		// A valid cached entry is reported as success with null data and no request is made; a
		// stale one is reset and then fetched again.
		if (mUserHeartedPlaceCache.containsKey(fbUserId)) {
			FBHeartedPlaceWrapper wrapper = mUserHeartedPlaceCache.get(fbUserId);
			if (wrapper.hasValidCache()) {
				if (callback != null)
					callback.onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_HEARTED_PLACES, IFBListener.FB_STATUS_SUCCESS, "", null);
				return;
			} else {
				wrapper.reset();
			}
		}

		Bundle mqlParams;
		try {
			// If the query text cannot be built, the failure is reported and nothing is sent.
			mqlParams = getMultiQueryJson(fbUserId);
		} catch (JSONException e1) {
			if (callback != null)
				callback.onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_HEARTED_PLACES, IFBListener.FB_MQL_CONSTRUCT_ERROR, "", null);
			return;
		}
		Log.i(TAG, "Executing MQL=" + mqlParams.toString());

		AsyncFacebookRunner mRunner = new AsyncFacebookRunner(fb);
		// The request is asynchronous, so this method returns and releases the class lock before
		// the response arrives.
		mRunner.requestRest("method/fql.multiquery", mqlParams, "GET", new LptFBAyncRequestListener() {
			@Override
			public void onComplete(String response) {
				Log.i(TAG, "MQL response=" + response);
				try {
					JSONArray arr = new JSONArray(response);
					// The id is set and the response parsed in one block on the class lock, so
					// another response cannot change targetFriendId in the middle of a parse.
					synchronized (FBFriendHeartedPlaceManager.class) {
						targetFriendId = queryUserId;
						parseUserHeartedPlaces(arr);
					}
					// The listener is notified outside the lock.
					notifyListener(IFBListener.FB_STATUS_SUCCESS, "Get Friend Places List Successfully!");
				} catch (JSONException e) {
					e.printStackTrace();
					notifyListener(IFBListener.FB_STATUS_ERROR, "");
				}
			}

			@Override
			protected void notifyListener(int statusCode, String message) {
				if (callback != null)
					callback.onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_HEARTED_PLACES, statusCode, message, null);
			}
		});
	}

	protected static Bundle getMultiQueryJson(long fbUserId) throws JSONException {
		Bundle bundle = new Bundle();
		JSONObject MFQL = new JSONObject();
		// The user id is formatted into the checkins query, and the places and pages queries
		// select from #checkins, so they use that result within the same request; each query is
		// capped at 100 rows.
		MFQL.put("checkins", String.format("select page_id, checkin_id, author_uid from checkin where author_uid=%d limit 100", fbUserId));
		MFQL.put("places",
				"select page_id, name, description, latitude, longitude, checkin_count from place where page_id in (select page_id from #checkins) limit 100");
		MFQL.put(
				"pages",
				"select page_id, name, pic_small, pic_big, pic_square, pic, pic_large, page_url, type, website, founded, company_overview, mission, products, location, parking, public_transit from page where page_id in (select page_id from #checkins) limit 100");
		// All three queries travel as one "queries" parameter holding the JSON object as text.
		bundle.putString("queries", MFQL.toString());
		return bundle;
	}

	/**
	 * Expects an array of objects with "name" and "fql_result_set", one for each named query; only
	 * "checkins" and "places" are read.
	 */
	protected static void parseUserHeartedPlaces(JSONArray jsonArr) throws JSONException {
		if (!mUserHeartedPlaceCache.containsKey(targetFriendId)) {
			FBHeartedPlaceWrapper wrapper = new FBHeartedPlaceWrapper();
			wrapper.setFbUserId(targetFriendId);
			mUserHeartedPlaceCache.put(targetFriendId, wrapper);
		}

		FBHeartedPlaceWrapper heartedPlaces = mUserHeartedPlaceCache.get(targetFriendId);

		// Maps page_id to the number of checkins found for it.
		HashMap<Long, Integer> checkInDictionary = new HashMap<Long, Integer>();
		int size = jsonArr.length();
		// Checkins are counted in the first pass so the places pass can read the counts.
		for (int pass = 0; pass < 2; pass++)
		for (int i = 0; i < size; i++) {
			JSONObject item = jsonArr.getJSONObject(i);
			String queryName = item.getString("name");
			JSONArray results = item.getJSONArray("fql_result_set");
			Log.i(TAG, "result=" + results.toString());

			if (pass == 0 && queryName.equalsIgnoreCase("checkins")) {
				int len = results.length();
				for (int j = 0; j < len; j++) {
					// Keyed by page_id despite the variable name; rows with page ids 7, 7 and 9
					// give {7: 2, 9: 1}.
					long checkin_id = results.getJSONObject(j).optLong("page_id");
					if (!checkInDictionary.containsKey(checkin_id)) {
						checkInDictionary.put(checkin_id, 0);
					}
					int count = checkInDictionary.get(checkin_id) + 1;
					checkInDictionary.put(checkin_id, count);
				}
			} else if (pass == 1 && queryName.equalsIgnoreCase("places")) {
				int len = results.length();
				for (int j = 0; j < len; j++) {
					JSONObject page = results.getJSONObject(j);
					FBHeartedPlace hotPlace = FBHeartedPlace.parseFromJson(page);
					int count = checkInDictionary.get(hotPlace.getPlaceId());

					// At least 2 checkins
					if (count >= 2) {
						hotPlace.setCheckinCount(count);
						Log.i(TAG, "adding place=" + hotPlace.toString());
						heartedPlaces.addHeartedPlace(hotPlace);
					}
				}

				// Set only when a "places" result is present, so a response without it leaves the
				// last query time unchanged.
				heartedPlaces.setLastQueryTime(System.currentTimeMillis());
			}
		}
	}

}
