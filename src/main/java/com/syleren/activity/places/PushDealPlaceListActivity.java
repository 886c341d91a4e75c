/*
 * Lists the places named in a pushed deal notification. onCreate splits the "pns_deal_ids" extra
 * on semicolons into Guids, keeps the valid ones in mDealPlaceIds and requests each place.
 * handleMessage moves each arriving place from the pending ids into mPlaceTemp. Only when no id is
 * still pending does it hand that list to mPlaceNearby, which the adapter reads. The spinner shows
 * from the first request until that handoff or until any request fails. Tapping a row opens the
 * place's detail screen.
 */
package com.syleren.activity.places;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PushDealPlaceListActivity extends ListActivity implements  AdapterView.OnItemClickListener, ILptServiceListener {
	/**
	 * This is the list the adapter draws, and it stays empty until every requested place has
	 * arrived.
	 */
	private ArrayList<R2PlaceItem> mPlaceNearby = new ArrayList<R2PlaceItem>();
	/**
	 * Places collect here in arrival order until the pending id list is empty.
	 */
	private ArrayList<R2PlaceItem> mPlaceTemp = new ArrayList<R2PlaceItem>();
	/**
	 * These are the ids still waiting for a result; each one is removed as its place arrives.
	 */
	protected ArrayList<Guid> mDealPlaceIds = new ArrayList<Guid>();
	private View mLoadingLayout;
	private PlacesAdapter adapter;
	private ListView mainList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notification_places);
      	mLoadingLayout = this.findViewById(R.id.loading_layout);
		populateGlobalTitleBar();
		CoreServices.getPlaceDataManager().addListener(this);
		mDealPlaceIds.clear();
		String placeIds = getIntent().getStringExtra("pns_deal_ids");
		// StringTokenizer returns no empty tokens, so "a;;b" yields just a and b.
		StringTokenizer stk = new StringTokenizer(placeIds, ";");
 
		while (stk.hasMoreTokens()) {
			Guid poiId = Guid.parseFromServerString(stk.nextToken());
			// Tokens that do not parse, or that parse to an empty Guid, are dropped before any
			// request is made.
			if(poiId != null && !poiId.isEmpty()){
				mDealPlaceIds.add(poiId);
			}
		}		
		
		mainList = getListView();
		adapter = new PlacesAdapter(this);
		mainList.setAdapter(adapter);
		mainList.setOnItemClickListener(this);
		showSpinner(true);
		// The loop runs over a copy because a cached result can arrive during getPlaceById and
		// remove its id from mDealPlaceIds while the loop is still going.
		for(Guid id : new ArrayList<Guid>(mDealPlaceIds)){
			// One request per id; the results come back one at a time through handleMessage, at
			// once for a cached place, which then leaves mDealPlaceIds.
			CoreServices.getPlaceDataManager().getPlaceById(id, false);
		}		
	}	
	
   @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and clearing the pending ids stop any later result from being collected.
        CoreServices.getPlaceDataManager().removeListener(this);
        mDealPlaceIds.clear();
   }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startFlurrySession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }	
	
	public void showSpinner(final boolean show){
		// The change is posted to the UI thread, so this can be called from handleMessage on any
		// thread.
		PushDealPlaceListActivity.this.runOnUiThread(new Runnable() {

			public void run() {
				PushDealPlaceListActivity.this.findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
  				// findViewById returns null when the layout lacks this view, hence the check.
  				if (mLoadingLayout != null)
  					mLoadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void populateGlobalTitleBar(){
        View titleBar = findViewById(R.id.loopt_global_bar);

    	View menuIcon = findViewById(R.id.main_menu);

		menuIcon.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From",
    					"Notification_Deals"));
    			Intent i = new Intent("android.intent.action.loopt.mainmenu");
	    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		PushDealPlaceListActivity.this.finish();
    			startActivity(i);
    		}
    	});
    	
    	TextView title = (TextView) titleBar.findViewById(R.id.screen_title);
    	title.setText(R.string.notification_nearby_deals_title);

    	View right_button = findViewById(R.id.right_button);
    	// INVISIBLE hides the button but keeps its space in the title bar, unlike GONE.
    	right_button.setVisibility(View.INVISIBLE);
    }
	@Override
	public void onItemClick(AdapterView<?> parentView, View child, int position,
			long id) {
		
		// getView sets each row's tag to its R2PlaceItem, so only rows that hold a place open a
		// detail screen.
		final Object item = child.getTag();
		if (item instanceof R2PlaceItem) {
			Intent placeDetail = new Intent("android.intent.action.loopt.place_detail");
			placeDetail.putExtra("place_id", ((R2PlaceItem)item).Id.getBytes());
			startActivity(placeDetail);
		}
	}
    
	
	@Override
  	public Object handleMessage(int serviceID, int messageID, Object data) {

    	if (serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER) {
    		
    		if (messageID == PlacesDataManager.MSG_PLACE_DETAIL_LOADED) {
    			if(data instanceof R2PlaceItem){
    				R2PlaceItem place = (R2PlaceItem)data;
    				// Results for ids that are not pending are ignored; for example, with A and B
    				// pending, A arrives and leaves B, then B empties the list and [A, B] is
    				// shown.
    				if(mDealPlaceIds.contains(place.Id)){
    					mDealPlaceIds.remove(place.Id);
    					mPlaceTemp.add(place);
    					if(mDealPlaceIds.size()==0)
    					this.runOnUiThread(new Runnable() {
    						
    						public void run() {
    							// The whole list is swapped in at once, so the adapter never shows
    							// a partial set.
    							mPlaceNearby = mPlaceTemp;
    							if(adapter!=null)
    								adapter.notifyDataSetChanged();
    							showSpinner(false);
    						}
    					});
    				}
    			}
    		} else if (messageID == PlacesDataManager.MSG_PLACE_DETAIL_FAIL) {
    			// A failure hides the spinner and shows a toast; the failed id stays in
    			// mDealPlaceIds.
    			this.runOnUiThread(new Runnable() {
    				public void run() {
    					showSpinner(false);
    					Toast.makeText(PushDealPlaceListActivity.this,
    									R.string.network_coverage, 
    									Toast.LENGTH_SHORT).show();
    				}
    			});
    		}
    	}
		return null;
	}
	
	class PlacesAdapter extends BaseAdapter {
        protected LayoutInflater mInflater;
        protected Context mContext;

        public PlacesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        public int getCount() {
            // The count is zero until handleMessage has published the collected places.
            return mPlaceNearby.size();
        }

        public Object getItem(int position) {
            return mPlaceNearby.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View viewToPopulate = null;
            if (convertView == null) {
                viewToPopulate = mInflater.inflate(R.layout.item_places_row, parent, false);
            } else {
                viewToPopulate = convertView;
            }

            TextView title = (TextView) viewToPopulate.findViewById(R.id.title);
            TextView subtitle = (TextView) viewToPopulate.findViewById(R.id.subtitle);
            TextView numberHereNow = (TextView) viewToPopulate.findViewById(R.id.number_here_now);
            TextView hereNowText = (TextView) viewToPopulate.findViewById(R.id.here_now);
            ImageView typeIcon = (ImageView) viewToPopulate.findViewById(R.id.type_icon);
            LptImageView personIcon = (LptImageView) viewToPopulate.findViewById(R.id.person_icon);
            R2PlaceItem placeItem = mPlaceNearby.get(position);

            // The person icon is hidden first because a recycled row may still show it; only the
            // branches that need it make it visible again.
            personIcon.setVisibility(View.GONE);
            if (placeItem instanceof R2PlaceItem) {
                title.setText(placeItem.Name);
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(placeItem.Street);
                LptUtil.populateTypeIcon(typeIcon, placeItem.PrimaryCategory);
                
                // The row text follows a priority order: deals, then friends here now, friends
                // ever here, people here and finally total check-ins; for example, no deals and no
                // friends here now but 2 friends ever here shows "2" with "been here".
                if(placeItem.Deals.length > 0){
                    numberHereNow.setVisibility(View.GONE);
                    hereNowText.setVisibility(View.VISIBLE);
                    hereNowText.setText(placeItem.DealTitle);
                    // The bundled deal drawable stays unless DealIcon is non-empty, in which case
                    // loadGenericImage loads that icon instead.
                    personIcon.setImageResource(R.drawable.ic_notification_deal);
                    if((placeItem.DealIcon != null) && placeItem.DealIcon.length() > 0)
                        personIcon.loadGenericImage(placeItem.DealIcon);
                    personIcon.setVisibility(View.VISIBLE);
                } else if(placeItem.Activity != null){
                	if(placeItem.Activity.FriendsHereNow.length > 0){
                		numberHereNow.setVisibility(View.VISIBLE);
                		numberHereNow.setText(String.valueOf(placeItem.Activity.FriendsHereNow.length));
                		hereNowText.setVisibility(View.VISIBLE);
                		hereNowText.setText("here now");
                		personIcon.setImageResource(R.drawable.ic_places_user);
                        personIcon.setVisibility(View.VISIBLE);
                	} else if(placeItem.Activity.FriendsHereEver.length > 0){
                		numberHereNow.setVisibility(View.VISIBLE);
                		numberHereNow.setText(String.valueOf(placeItem.Activity.FriendsHereEver.length));
                		hereNowText.setVisibility(View.VISIBLE);
                		hereNowText.setText("been here");
                		personIcon.setImageResource(R.drawable.ic_places_user);
                        personIcon.setVisibility(View.VISIBLE);
                	} else if(placeItem.Activity.PeopleHereCount > 0){
                		numberHereNow.setVisibility(View.VISIBLE);
                		numberHereNow.setText(String.valueOf(placeItem.Activity.PeopleHereCount));
                		hereNowText.setVisibility(View.VISIBLE);
                		hereNowText.setText("here now");
                		personIcon.setVisibility(View.GONE);
                	} else if(placeItem.Activity.PeopleCheckinCount > 0){
                		numberHereNow.setVisibility(View.GONE);
                		hereNowText.setVisibility(View.VISIBLE);
                		// The count number is hidden here and the total goes into the label; for
                		// example, 12 check-ins shows "12 total".
                		hereNowText.setText(placeItem.Activity.PeopleCheckinCount+" total");
                		personIcon.setVisibility(View.GONE);
                	} else {
                		numberHereNow.setVisibility(View.GONE);
                		hereNowText.setVisibility(View.GONE);
                		personIcon.setVisibility(View.GONE);
                	}
                } else {
            		numberHereNow.setVisibility(View.GONE);
            		hereNowText.setVisibility(View.GONE);
            		personIcon.setVisibility(View.GONE);
                }
            }

            // onItemClick reads this tag to find the place for the tapped row.
            viewToPopulate.setTag(placeItem);
            return viewToPopulate;
        }
    }	
}
