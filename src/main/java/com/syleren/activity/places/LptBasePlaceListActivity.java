/*
 * Shows a list of places in two stacked lists: a main list of popular, nearby and suggested
 * places, and a search list laid over it while a search is active. onResume registers with the
 * place data manager and asks for nearby places. Search queries arrive in onNewIntent, are split
 * into a what part and a where part, and are sent to the same manager. Replies come back through
 * handleMessage, which drops stale ones and flattens the R2PlacesData into one mixed list of
 * header strings, place items, search locations and Integer action codes. That list goes to the
 * matching PlacesAdapter on the UI thread, and subclasses decide what a tapped row does.
 */
package com.syleren.activity.places;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.places.R1SearchLocation;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.data.places.R2PlacesData;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.network.packets.places.R2PlacesPacket;
import com.syleren.service.CoreServices;
import com.syleren.service.LptLocationService;
import com.syleren.service.ServiceDelegator;
import com.syleren.util.LptUtil;

import java.util.ArrayList;

public abstract class LptBasePlaceListActivity extends ListActivity implements ILptServiceListener
{
	/**
	 * Action codes are added to the row list as boxed Integers and recognised in getView with
	 * equals, so the three values must stay distinct from each other.
	 */
	protected static final int SEE_MORE_POPULAR = 990;
	protected static final int ENTER_LOCATION = 991;
	protected static final int ADD_LOCATION = 992;
	private ListView mainList, searchList;
	protected PlacesAdapter placeListAdapter, searchAdapter;
	protected R2PlacesData currentPlacesData;
	private PlacesDataManager dataManager;
	/**
	 * Set in onCreate to 4dp in pixels, for example (int)(4 * 1.5) = 6 at density 1.5. Rows
	 * showing a count use it as a negative top and positive bottom padding to lift the label. It
	 * is static, so every instance shares the value from the latest onCreate.
	 */
	private static int HERE_NOW_OFFSET_WITH_IMAGE;
	protected static final int REQUEST_CODE_CHECKIN = 101;
	protected static final int REQUEST_CODE_CREATE_PLACE = 100;
	public static final int RESULT_CODE_NEW_PLACE_CREATED = 1000;

	/**
	 * The what part of the active search, or empty when no search is active. handleMessage
	 * compares it with each reply's queryWhat, and the add-place button prefills the new place
	 * name with it.
	 */
	protected String lastQuery = "";

	/**
	 * Non-null only while a search started in onNewIntent is waiting. While it is set,
	 * handleMessage accepts a search reply even without window focus.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * When false, a place created from the title button asks for a checkin afterwards, and place
	 * rows hide their arrow annotation.
	 */
	protected boolean mIsMainPlaceList = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_places);
		setUpTitleBar();
		
		HERE_NOW_OFFSET_WITH_IMAGE = (int) (4 * getResources().getDisplayMetrics().density);

		findViewById(R.id.place_search_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the Android search UI. A query delivered back to this activity is parsed
				// in onNewIntent.
				LptBasePlaceListActivity.this.onSearchRequested();
			}
		});

		findViewById(R.id.search_dismiss).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismissing the search hides the search list and this button. It restores cached
				// nearby data into currentPlacesData, or asks the server again when nothing is
				// cached. It then clears lastQuery so later nearby replies pass the stale-reply
				// check in handleMessage. The main adapter keeps the entries it already had.
				findViewById(R.id.search_list).setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				currentPlacesData = dataManager.getNearbyPlacesCached();
				if (currentPlacesData == null)
				{
					dataManager.getPlacesNearMyLocation(); // pull fresh
															// nearby from
															// server
				}
				((TextView) findViewById(R.id.place_search_button)).setText(R.string.places_search_default_hint);
				lastQuery = "";
			}
		});

		// Both lists use the subclass's listener. Taps can land on any entry kind, including
		// headers and action codes.
		mainList = getListView();
		placeListAdapter = new PlacesAdapter(this);
		mainList.setAdapter(placeListAdapter);
		mainList.setOnItemClickListener(this.getItemClickListener());

		searchList = (ListView) findViewById(R.id.search_list);
		searchAdapter = new PlacesAdapter(this);
		searchList.setAdapter(searchAdapter);
		searchList.setOnItemClickListener(this.getItemClickListener());

		// The loading state stays up until update or the failure handler hides it. Registering
		// with the delegator is what brings location broadcasts into handleMessage.
		setLoadingVisibility(true);
		ServiceDelegator.getServiceDelegator().addListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CoreServices.getLocationManager().refreshLocation();
		
		// The manager is looked up here rather than in onCreate, so it is null until the first
		// resume. onDestroy and the location branch of handleMessage check for that.
		dataManager = CoreServices.getPlaceDataManager();
		dataManager.addListener(this);

		// Asks for nearby places at once. A later successful location broadcast triggers another
		// request through handleMessage.
		dataManager.getPlacesNearMyLocation(); // pull fresh nearby from server
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Undoes both registrations from onCreate and onResume, and has the manager release its
		// cached created place.
		ServiceDelegator.getServiceDelegator().removeListener(this);
		if (dataManager != null)
		{
			dataManager.releaseCachedCreatedPlace();
			dataManager.removeListener(this);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	/**
	 * Showing turns on the title-bar spinner and the main loading view and hides the list frame;
	 * hiding does the reverse. Hiding also dismisses a pending search dialog and clears
	 * mProgressDialog, so a finished search no longer counts as waiting.
	 */
	private void setLoadingVisibility(boolean show)
	{
		ProgressBar loading = (ProgressBar) findViewById(R.id.loopt_global_bar).findViewById(R.id.loading);
		loading.setVisibility((show) ? View.VISIBLE : View.GONE);
		View loadingMain = findViewById(R.id.loading_main);
		loadingMain.setVisibility((show) ? View.VISIBLE : View.GONE);
		findViewById(R.id.place_list_frame).setVisibility((show) ? View.GONE : View.VISIBLE);
		ProgressDialog dialog = mProgressDialog;
		if (!show && dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			mProgressDialog = null;
		}
	}

	protected void setUpTitleBar()
	{
		View titleBar = findViewById(R.id.loopt_global_bar);
		View menuIcon = findViewById(R.id.main_menu);
		menuIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The main menu is started with CLEAR_TOP after this activity finishes, so the
				// place list is not left on the back stack beneath it.
				FlurryManager.traceEvent("Global_Main_Menu_Button",
						FlurryManager.getMapTuple("Calling_From", "Places"));

				// Go to the main activity
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");

				// We are going to the current activity via the main menu, so
				// clear the top
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Before starting main menu, finish this activity.
				LptBasePlaceListActivity.this.finish();
				// Start the main menu
				startActivity(intent);
			}
		});

		TextView titleView = (TextView) titleBar.findViewById(R.id.screen_title);

		titleView.setText(R.string.place_list_title);

		// Despite its field name, this right title button opens the new-place screen, not the map.
		mMapButton = (ImageButton) findViewById(R.id.right_button);
		mMapButton.setVisibility(View.VISIBLE);
		mMapButton.setImageResource(R.drawable.a_places_title_add);
		mMapButton.setOnClickListener(rightTitleButtonListener);
		
	}


	/**
	 * Starts place creation with lastQuery as the suggested name, so a failed search can be turned
	 * directly into a new place. REQUEST_CODE_CREATE_PLACE lets a result handler recognise the
	 * reply.
	 */
	private View.OnClickListener rightTitleButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent i = new Intent("android.intent.action.loopt.place_new");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("new_place_name", lastQuery);
			// If main list, do not do checkin afterward. If list from checkin,
			// do checkin afterward.
			i.putExtra("do_checkin", !mIsMainPlaceList);
			LptBasePlaceListActivity.this.startActivityForResult(i, REQUEST_CODE_CREATE_PLACE);
		}

	};

	/**
	 * Subclasses supply the tap behaviour for both lists. Rows are tagged with their entry, and
	 * positions index the adapter's mixed list.
	 */
	protected abstract AdapterView.OnItemClickListener getItemClickListener();

	/**
	 * Takes the entries from whichever list is visible and keeps only R2PlaceItem entries before
	 * opening the map. For example, [header, place A, SEE_MORE_POPULAR, header, place B, header,
	 * my location, ENTER_LOCATION] yields [A, B]. If no place remains, a toast is shown instead.
	 */
	protected void showMap()
	{
		ArrayList<Object> sortedLocationSuggestions;

		if (findViewById(R.id.search_list).getVisibility() == View.VISIBLE){
			sortedLocationSuggestions = searchAdapter.getSortedLocations();
		} else {
			sortedLocationSuggestions = placeListAdapter.getSortedLocations();
		}
			
		
		if (sortedLocationSuggestions != null && sortedLocationSuggestions.size() > 0)
		{
			ArrayList<R2PlaceItem> places = new ArrayList<R2PlaceItem>();

			for (int i = 0; i < sortedLocationSuggestions.size(); i++)
			{
				if (sortedLocationSuggestions.get(i) instanceof R2PlaceItem)
					places.add((R2PlaceItem) sortedLocationSuggestions.get(i));
			}

			if (places.size() > 0)
			{
				// The overlay items are generated before the map activity starts, so they are
				// ready when it opens.
				CoreServices.getLptMapDataController().generatePlaceMapOverlayItems(places);
				Intent intent = new Intent("android.intent.action.loopt.generic.map");
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, R.string.place_list_no_places, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.place_list_no_places, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called from handleMessage, so the adapter change is posted to the UI thread. A non-search
	 * update also hides the search list. The adapter gets the new list by reference, and the
	 * loading state is then cleared.
	 */
	private void update(final ArrayList<Object> locations, final boolean isSearch)
	{

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				findViewById(R.id.search_list).setVisibility(isSearch ? View.VISIBLE : View.GONE);
				if (isSearch)
				{
					searchAdapter.setSortedLocations(locations);
					searchAdapter.notifyDataSetChanged();
				} else
				{
					placeListAdapter.setSortedLocations(locations);
					placeListAdapter.notifyDataSetChanged();
				}

				setLoadingVisibility(false);
			}
		});
	}

	/**
	 * Builds rows from currentPlacesData; null gives an empty list. Non-search data starts with a
	 * popular section, then nearby, then suggested, each with a header only when it has entries. A
	 * "don't see" header always follows. Non-search data then gets a current-location entry and
	 * ENTER_LOCATION; search data gets ADD_LOCATION.
	 */
	protected ArrayList<Object> createOrganizedPlacesList()
	{
		ArrayList<Object> sortedLocationSuggestions = new ArrayList<Object>();
		sortedLocationSuggestions.clear();

		if (currentPlacesData == null)
		{
			return sortedLocationSuggestions;
		}

		boolean isSearchResponse = false;

		// Data counts as a search reply only when queryWhat is neither null nor empty.
		if (currentPlacesData.queryWhat != null && !currentPlacesData.queryWhat.equals(""))
		{
			isSearchResponse = true;
		}

		if (!isSearchResponse)
		{
			// Add popular
			if (currentPlacesData.Popular != null && currentPlacesData.Popular.length > 0)
			{
				sortedLocationSuggestions.add(getString(R.string.place_list_header_popular));
				// For example, with 5 popular places and popularVisible 3, three are shown and the
				// see-more code is added. With popularVisible 8, all five are shown and no
				// see-more code is added.
				int popularToShow = Math.min(currentPlacesData.Popular.length, currentPlacesData.popularVisible);
				boolean showMoreVisible = currentPlacesData.popularVisible < currentPlacesData.Popular.length;
				for (int i = 0; i < popularToShow; i++)
				{
					sortedLocationSuggestions.add(currentPlacesData.Popular[i]);
				}
				// Add "see more" if we have not hit the limit.
				if (showMoreVisible)
					sortedLocationSuggestions.add(SEE_MORE_POPULAR);
			}
		}

		// Add nearby
		if (currentPlacesData.Nearby != null && currentPlacesData.Nearby.length > 0)
		{
			sortedLocationSuggestions.add(getString(R.string.place_list_header_nearby));
			for (int i = 0; i < currentPlacesData.Nearby.length; i++)
				sortedLocationSuggestions.add(currentPlacesData.Nearby[i]);
		}

		boolean haveSuggested = currentPlacesData.SuggestedLocations != null
				&& currentPlacesData.SuggestedLocations.length > 0;
		// Add suggested locations

		if (haveSuggested)
			sortedLocationSuggestions.add(getString(R.string.place_list_header_suggested));

		// also get rid of this section when there are no search suggestions
		if (haveSuggested) {
			for (int i = 0; i < currentPlacesData.SuggestedLocations.length; i++)
			{
				sortedLocationSuggestions.add(currentPlacesData.SuggestedLocations[i]);
			}
		}

			// Added whenever data exists, even when every section above is empty, so the user can
			// always reach the current-location or add-place row.
			sortedLocationSuggestions.add(getString(R.string.place_list_header_dont_see));

			if (!isSearchResponse)
			{
				// Built on each rebuild from getMyLocation(true). The isClientJnjected flag makes
				// populatePlaceLabel choose its title from coordinate validity instead of
				// LocationTitle.
				R1SearchLocation myLocation = new R1SearchLocation(
						getString(R.string.place_list_current_location),
						CoreServices.getLocationManager().getMyLocation(true));
				myLocation.isClientJnjected = true;
				sortedLocationSuggestions.add(myLocation);
			}

			if (isSearchResponse)
			{
				sortedLocationSuggestions.add(ADD_LOCATION);
			} else
			{
				sortedLocationSuggestions.add(ENTER_LOCATION);
			}
		
		return sortedLocationSuggestions;
	}

	/**
	 * Handles two sources. Place-manager messages carry replies or failures; broadcast messages
	 * carry location results, and a successful location triggers a non-forced nearby request once
	 * the manager exists.
	 */
	@Override
	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		// 75: places service
		if (serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER)
		{
			final boolean isSearch;
			// 93: places received
			if (messageID == PlacesDataManager.MSG_PLACES_UPDATED)
			{
				if (data instanceof R2PlacesData)
				{
					final R2PlacesData placesData = (R2PlacesData) data;
					// A reply is dropped as stale unless both conditions hold. Example: lastQuery
					// "pizza", search list visible, reply for "sushi": the first condition fails,
					// so it is dropped. A nearby reply with null queryWhat while "pizza" is shown
					// is dropped too, since equals(null) is false. After dismissal lastQuery is
					// empty, and nearby replies pass.
					isSearch = placesData.queryWhat != null && !placesData.queryWhat.equals("");

					// Handle stale response
					// If we are no longer searching and this is not a search
					// reply, or if there is a placesData and the
					// the current query matches the user's query then display
					// it.
					if ((findViewById(R.id.search_list) == null || findViewById(R.id.search_list).getVisibility() != View.VISIBLE
							|| lastQuery.equals("") || lastQuery.equals(placesData.queryWhat))
							&& (!isSearch || lastQuery.equals(placesData.queryWhat)))
					{
						// Nearby replies always apply. A search reply also needs window focus or a
						// pending search dialog.
						if (!isSearch || hasWindowFocus() || mProgressDialog != null)
						{
							// Must be assigned first, because createOrganizedPlacesList reads the
							// field rather than taking the data as an argument.
							currentPlacesData = placesData;
							ArrayList<Object> locations = createOrganizedPlacesList();
							update(locations, isSearch);
							ProgressDialog dialog = mProgressDialog;
							if (dialog != null && dialog.isShowing())
							{
								dialog.dismiss();
								mProgressDialog = null;
							}
						}
					}
				}
			// 94: places request failed
			} else if (messageID == PlacesDataManager.MSG_PLACES_FAILED)
			{
				if (data instanceof R2PlacesPacket)
				{
					// The failure payload is the request packet; a non-empty what marks a failed
					// search. The affected list is replaced by a single error entry with a
					// matching message.
					final boolean searchFlag = !((R2PlacesPacket) data).what.equals("");
					// Stop the progress bar/Dialog when any place request
					// fails.
					ProgressDialog dialog = mProgressDialog;
					if (dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
						mProgressDialog = null;
					}

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							PlaceErrorObject errorObj = new PlaceErrorObject();
							ArrayList<Object> newList = new ArrayList<Object>(1);
							newList.add(errorObj);

							if (searchFlag)
							{
								errorObj.message = getString(R.string.places_search_failed);
								searchAdapter.setSortedLocations(newList);
								searchAdapter.notifyDataSetChanged();
							} else
							{
								errorObj.message = getString(R.string.place_list_failed);
								placeListAdapter.setSortedLocations(newList);
								placeListAdapter.notifyDataSetChanged();
							}

							setLoadingVisibility(false);
						}
					});
				}
			}
		// 2: session service
		} else if (serviceID == ServiceRegistry.SERVICE_BROADCAST)
		{
			// 90, 91: location acquired (before the first onResume there is no data manager yet,
			// and that onResume asks for nearby places itself); 92: location update failed
			if ((messageID == LptLocationService.MSG_LOCATION_UPDATE_SUCCESS
					|| messageID == LptLocationService.MSG_LOCATION_UPDATE_SUCCESS_NETWORK) && dataManager != null)
				dataManager.getPlacesNearMyLocation(false);
			else if (messageID == LptLocationService.MSG_LOCATION_UPDATE_FAILED)
				toastMessage(R.string.toast_location_failed_for_places);
		}
		// Every message gets null back; no caller receives data from this listener.
		return null;
	}

	/**
	 * Toasts only while the window has focus, so no message is shown over another screen. The
	 * toast is posted to the UI thread because broadcasts arrive through handleMessage.
	 */
	private void toastMessage(final int msgResId)
	{

		if (hasWindowFocus())
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(LptBasePlaceListActivity.this, msgResId, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Marker type that lets getView render a failure as a centered text row instead of a place
	 * row.
	 */
	private class PlaceErrorObject
	{
		protected String message;
	}

	/**
	 * Shows the search list, the dismiss button and a cancelable dialog, then splits the query. "
	 * near " is checked before " in ". "pizza near Main St" gives what "pizza" and where "Main
	 * St". "bars in town near park" gives what "bars in town". "tea in x" gives what "tea", but
	 * the where part is dropped because 7 < 8 - 1 fails. "coffee in" has no trailing space, so the
	 * whole text becomes what.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		findViewById(R.id.search_list).setVisibility(View.VISIBLE);
		findViewById(R.id.search_dismiss).setVisibility(View.VISIBLE);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.alert_dialog_query_in_progress));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();

		String query = intent.getStringExtra(SearchManager.QUERY);
		TextView searchButton = (TextView) findViewById(R.id.place_search_button);
		searchButton.setText(query);

		String what = "", where = "";
		int nearIndex = query.toLowerCase().indexOf(" near ");
		int inIndex = query.toLowerCase().indexOf(" in ");
		if (nearIndex != -1)
		{
			what = query.substring(0, nearIndex).trim();
			nearIndex += " near ".length();
			if (nearIndex < query.length() - 1)
			{
				where = query.substring(nearIndex).trim();
			}
		} else if (inIndex != -1)
		{
			what = query.substring(0, inIndex).trim();
			inIndex += " in ".length();
			if (inIndex < query.length() - 1)
			{
				where = query.substring(inIndex).trim();
			}
		} else
		{
			what = query;
		}

		// Only the what part is stored, because replies are matched by their queryWhat.
		lastQuery = what;
		dataManager.getPlacesWithSearch(what, where);
		FlurryManager.traceEvent("Place_List_Do_Search");
	}

	private ImageButton mMapButton;

	/**
	 * Renders the mixed list by runtime type. Strings become headers, PlaceErrorObject becomes
	 * centered text, and everything else uses the place row layout, filled as a place, a search
	 * location or an action code.
	 */
	class PlacesAdapter extends BaseAdapter
	{

		protected ArrayList<Object> sortedLocationSuggestions;
		protected LayoutInflater mInflater;
		protected Context mContext;

		public PlacesAdapter(Context context)
		{
			this.sortedLocationSuggestions = new ArrayList<Object>();
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public int getCount()
		{
			// Guards against a null list passed through setSortedLocations.
			return (sortedLocationSuggestions == null) ? 0 : sortedLocationSuggestions.size();
		}

		public Object getItem(int position)
		{
			return sortedLocationSuggestions.get(position);
		}

		public long getItemId(int position)
		{
			// Entries have no stable id, so the position serves as the id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			View viewToPopulate;
			Object data = sortedLocationSuggestions.get(position);
			// Header and error views are inflated fresh each time and are never reused for place
			// rows.
			if (data instanceof String)
			{
				TextView toReturn = (TextView) mInflater.inflate(R.layout.item_contacts_list_header, parent, false);
				toReturn.setText((String) data);
				return toReturn;
			} else if (data instanceof PlaceErrorObject)
			{
				String message = ((PlaceErrorObject) data).message;
				LayoutInflater inflater = LayoutInflater.from(LptBasePlaceListActivity.this);
				View v = inflater.inflate(R.layout.item_list_textview_centered, null);
				TextView text = (TextView) v.findViewById(R.id.list_text);
				text.setText(message);
				return v;
			} else
			{

				if (convertView == null)
				{
					viewToPopulate = mInflater.inflate(R.layout.item_places_row, parent, false);
				} else
				{
					// Only reuse the recycled view if it is a place row.
					View test = convertView.findViewById(R.id.number_here_now);
					// Header and error views have no number_here_now child, so a recycled view of
					// those kinds is replaced here.
					if (test != null)
					{
						viewToPopulate = convertView;
					} else
					{
						viewToPopulate = mInflater.inflate(R.layout.item_places_row, parent, false);
					}
				}
				// Gravity and the annotation are reset for every place row, because a recycled
				// see-more row leaves a centered title and a hidden or changed annotation.
				TextView title = (TextView) viewToPopulate.findViewById(R.id.title);
				title.setGravity(Gravity.LEFT);
				ImageView annotationIcon = (ImageView) viewToPopulate.findViewById(R.id.annotation);
				annotationIcon.setVisibility(View.VISIBLE);
				annotationIcon.setImageResource(R.drawable.ic_r_arrow);

				if (data instanceof R2PlaceItem)
				{
					populatePlaceCell(viewToPopulate, (R2PlaceItem) data, annotationIcon);
				}
				if (data instanceof R1SearchLocation)
				{
					populatePlaceLabel(viewToPopulate, (R1SearchLocation) data, annotationIcon);
				}
				// Boxed Integer equality. Strings, places and search locations never equal these
				// codes, so only action entries reach populateActionCell.
				if (data.equals(SEE_MORE_POPULAR) || data.equals(ENTER_LOCATION) || data.equals(ADD_LOCATION))
				{
					populateActionCell(viewToPopulate, data, annotationIcon);
				}
				viewToPopulate.setTag(data);
			}

			return viewToPopulate;
		}

		/**
		 * Hides every place-specific view. ENTER_LOCATION hides the arrow, ADD_LOCATION swaps in
		 * the add icon, and SEE_MORE_POPULAR centers its title and hides the arrow.
		 */
		private void populateActionCell(final View viewToPopulate, final Object data, final ImageView annotationIcon)
		{
			TextView title = (TextView) viewToPopulate.findViewById(R.id.title);
			TextView subtitle = (TextView) viewToPopulate.findViewById(R.id.subtitle);
			final TextView numberHereNow = (TextView) viewToPopulate.findViewById(R.id.number_here_now);
			final TextView hereNowText = (TextView) viewToPopulate.findViewById(R.id.here_now);
			ImageView typeIcon = (ImageView) viewToPopulate.findViewById(R.id.type_icon);
			LptImageView personIcon = (LptImageView) viewToPopulate.findViewById(R.id.person_icon);

			numberHereNow.setVisibility(View.GONE);
			hereNowText.setVisibility(View.GONE);
			personIcon.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
			typeIcon.setVisibility(View.GONE);
			if (data.equals(ENTER_LOCATION))
			{
				title.setText(R.string.place_enter_location);
				annotationIcon.setVisibility(View.GONE);
			} else if (data.equals(ADD_LOCATION))
			{
				title.setText(R.string.place_add_location);

				annotationIcon.setImageResource(R.drawable.ic_places_add_annotation);
				
			} else
			{
				title.setText(R.string.place_see_more);
				title.setGravity(Gravity.CENTER);
				annotationIcon.setVisibility(View.GONE);
			}
			
		}

		/**
		 * The injected current-location row reads "current location" or "no location" depending on
		 * whether its coordinates are valid. Other search locations show their LocationTitle. All
		 * extra views and the arrow are hidden.
		 */
		private void populatePlaceLabel(View viewToPopulate, R1SearchLocation searchLocation,
				ImageView annotationIcon)
		{
			TextView title = (TextView) viewToPopulate.findViewById(R.id.title);
			TextView subtitle = (TextView) viewToPopulate.findViewById(R.id.subtitle);
			final TextView numberHereNow = (TextView) viewToPopulate.findViewById(R.id.number_here_now);
			final TextView hereNowText = (TextView) viewToPopulate.findViewById(R.id.here_now);
			ImageView typeIcon = (ImageView) viewToPopulate.findViewById(R.id.type_icon);
			LptImageView personIcon = (LptImageView) viewToPopulate.findViewById(R.id.person_icon);

			numberHereNow.setVisibility(View.GONE);
			hereNowText.setVisibility(View.GONE);
			personIcon.setVisibility(View.GONE);
			if (searchLocation.isClientJnjected)
			{
				if (searchLocation.Coordinates.isValid())
					title.setText(R.string.checkin_screen_checkin_current_location);
				else
					title.setText(R.string.checkin_screen_checkin_no_location);
			} else
				title.setText(searchLocation.LocationTitle);

			subtitle.setVisibility(View.GONE);
			typeIcon.setVisibility(View.GONE);
			typeIcon.setImageResource(R.drawable.ic_deal_place_poi);
			annotationIcon.setVisibility(View.GONE);
		}

		/**
		 * Street is shown only when it is non-blank. The category deal icon address takes priority
		 * over the primary-category icon. The right-hand activity area is filled afterwards.
		 */
		private void populatePlaceCell(View viewToPopulate, R2PlaceItem placeItem, ImageView annotationIcon)
		{
			TextView title = (TextView) viewToPopulate.findViewById(R.id.title);
			TextView subtitle = (TextView) viewToPopulate.findViewById(R.id.subtitle);
			LptImageView typeIcon = (LptImageView) viewToPopulate.findViewById(R.id.type_icon);

			title.setText(placeItem.Name);
			typeIcon.setVisibility(View.VISIBLE);
			if (!placeItem.Street.trim().equals(""))
			{
				subtitle.setVisibility(View.VISIBLE);
				subtitle.setText(placeItem.Street);
			} else
			{
				subtitle.setVisibility(View.GONE);
			}

			if (placeItem.CategoryDealIconUrl != null && placeItem.CategoryDealIconUrl.length() > 0)
			{
				typeIcon.loadGenericImage(placeItem.CategoryDealIconUrl);
			} else
			{
				LptUtil.populateTypeIcon(typeIcon, placeItem.PrimaryCategory);
			}

			populatePlaceActivity(viewToPopulate, placeItem, annotationIcon);
		}

		/**
		 * The first matching case wins: deals, friends here now, friends ever here, people here,
		 * checkin total, then nothing. For example, with no deals, FriendsHereEver of 2 and
		 * PeopleHereCount of 7, the row shows "2 been here", not 7.
		 */
		private void populatePlaceActivity(View viewToPopulate, R2PlaceItem placeItem, ImageView annotationIcon)
		{
			TextView numberHereNow = (TextView) viewToPopulate.findViewById(R.id.number_here_now);
			TextView hereNowText = (TextView) viewToPopulate.findViewById(R.id.here_now);
			LptImageView personIcon = (LptImageView) viewToPopulate.findViewById(R.id.person_icon);

			// The arrow shows only in the main list, whatever the row had before recycling.
			annotationIcon.setVisibility(mIsMainPlaceList ? View.VISIBLE : View.GONE);
			
			// The deal label appears only when DisplayDealIconWithTitle is set and DealTitle is
			// non-empty. Both icon branches set the default deal drawable first; a non-empty
			// DealIcon is also passed to the generic loader.
			if (placeItem.Deals.length > 0)
			{
				numberHereNow.setVisibility(View.GONE);
				hereNowText.setVisibility(View.VISIBLE);
				if (placeItem.DisplayDealIconWithTitle && placeItem.DealTitle != null
						&& placeItem.DealTitle.length() > 0)
					hereNowText.setText(placeItem.DealTitle);
				else
					hereNowText.setVisibility(View.GONE);
				if (placeItem.DealIcon != null && placeItem.DealIcon.length() > 0)
				{
					personIcon.setImageResource(R.drawable.ic_notification_deal);
					personIcon.loadGenericImage(placeItem.DealIcon);
				} else
				{
					personIcon.setImageResource(R.drawable.ic_notification_deal);
				}
				personIcon.setVisibility(View.VISIBLE);
			} else if (placeItem.Activity != null)
			{
				if (placeItem.Activity.FriendsHereNow.length > 0)
				{
					numberHereNow.setVisibility(View.VISIBLE);
					numberHereNow.setText(String.valueOf(placeItem.Activity.FriendsHereNow.length));
					hereNowText.setVisibility(View.VISIBLE);
					hereNowText.setText("here now");
					// At density 1.5 this gives top padding -6 and bottom padding 6, lifting the
					// label beside the count.
					hereNowText.setPadding(0, -HERE_NOW_OFFSET_WITH_IMAGE, 0, HERE_NOW_OFFSET_WITH_IMAGE);
				
					personIcon.setImageResource(R.drawable.ic_places_user);
					personIcon.setVisibility(View.VISIBLE);
					
				} else if (placeItem.Activity.FriendsHereEver.length > 0)
				{
					numberHereNow.setVisibility(View.VISIBLE);
					numberHereNow.setText(String.valueOf(placeItem.Activity.FriendsHereEver.length));
					hereNowText.setVisibility(View.VISIBLE);
					hereNowText.setText("been here");
					hereNowText.setPadding(0, -HERE_NOW_OFFSET_WITH_IMAGE, 0, HERE_NOW_OFFSET_WITH_IMAGE); 
					personIcon.setImageResource(R.drawable.ic_places_user);
					personIcon.setVisibility(View.VISIBLE);
					
				} else if (placeItem.Activity.PeopleHereCount > 0)
				{
					numberHereNow.setVisibility(View.VISIBLE);
					numberHereNow.setText(String.valueOf(placeItem.Activity.PeopleHereCount));
					hereNowText.setVisibility(View.VISIBLE);
					hereNowText.setText("here now");
					hereNowText.setPadding(0, -HERE_NOW_OFFSET_WITH_IMAGE, 0, HERE_NOW_OFFSET_WITH_IMAGE);
					personIcon.setImageResource(R.drawable.ic_places_user);
					personIcon.setVisibility(View.VISIBLE);
				} else if (placeItem.Activity.PeopleCheckinCount > 0)
				{
					numberHereNow.setVisibility(View.GONE);
					hereNowText.setVisibility(View.VISIBLE);
					// Padding is zeroed because a recycled row may still carry the offset from a
					// count case.
					hereNowText.setText(placeItem.Activity.PeopleCheckinCount + " total");
					hereNowText.setPadding(0, 0, 0, 0);
					personIcon.setVisibility(View.GONE);
				} else
				{
					numberHereNow.setVisibility(View.GONE);
					hereNowText.setVisibility(View.GONE);
					personIcon.setVisibility(View.GONE);
				}
			} else
			{
				numberHereNow.setVisibility(View.GONE);
				hereNowText.setVisibility(View.GONE);
				personIcon.setVisibility(View.GONE);
			}
		}

		/**
		 * Returns the live list, not a copy; showMap reads it without changing it.
		 */
		public ArrayList<Object> getSortedLocations()
		{
			return sortedLocationSuggestions;
		}

		/**
		 * Stores the reference as given. Callers pass a newly built list each time and then call
		 * notifyDataSetChanged.
		 */
		public void setSortedLocations(ArrayList<Object> sortedLocations)
		{
			this.sortedLocationSuggestions = sortedLocations;
		}
	}

	/**
	 * The refresh item's presence tells onPrepareOptionsMenu whether both items are currently in
	 * the menu.
	 */
	private static final int MENU_ID_MAP = Menu.FIRST + 11;
	private static final int MENU_ID_REFRESH = Menu.FIRST + 12;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		
		// While a search is shown, map and refresh are removed together. Otherwise they are added
		// once, keyed on the refresh item.
		if (findViewById(R.id.search_list).getVisibility() == View.VISIBLE)
		{
			if (menu.findItem(MENU_ID_REFRESH) != null)
			{
				menu.removeItem(MENU_ID_REFRESH);
				menu.removeItem(MENU_ID_MAP);
			}
		} else
		{
			if (menu.findItem(MENU_ID_REFRESH) == null)
			{
				menu.add(0, MENU_ID_MAP, 0, R.string.friend_details_action_map).setIcon(R.drawable.ic_menu_map);
				
				menu.add(0, MENU_ID_REFRESH, 0, R.string.menu_journal_refresh).setIcon(R.drawable.ic_all_menu_refresh);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case MENU_ID_MAP:
			showMap();
			FlurryManager.traceEvent("Place_List_Show_Map");
			return true;
		case MENU_ID_REFRESH:
			// A forced nearby request. The loading state stays up until a reply or a failure
			// reaches handleMessage.
			dataManager.getPlacesNearMyLocation(true);
			setLoadingVisibility(true);
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
