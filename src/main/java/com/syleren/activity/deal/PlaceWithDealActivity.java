/*
 * Shows one deal place with either its current deal or a list of deal options for starting one.
 * The place arrives as a serializable intent extra, and setUpUI picks the mode. If the place has a
 * deal, the deal panel is shown and bindDealInfo styles it by the deal's state. If it has none,
 * the activity registers with the deal manager and requests the options for the place's category;
 * these arrive through handleMessage, fill mDealOptions and refresh the list adapter. Each option
 * row carries its CouponCategory as a view tag, which onMakeClick reads to start the deal request
 * screen for a result; a RESULT_OK from that screen closes this one.
 */
package com.syleren.activity.deal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.deal.CouponCategory;
import com.syleren.data.deal.DealPlace;
import com.syleren.data.deal.LptDeal;
import com.syleren.extension.LptCountdownTextView;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;

public class PlaceWithDealActivity extends ListActivity implements  ILptServiceListener {
	
	/**
	 * Request code that ties the deal request screen's result back to onActivityResult; both
	 * places must use this same constant.
	 */
	private static final int REQUEST_TO_MAKE_DEAL = 777;

	/**
	 * Only one of these two panels is visible at a time, and setUpUI chooses which.
	 */
	protected View mExistingDealLayout;
	protected View mDealOptionLayout;
	
	protected TextView mDealTitle;
	protected TextView mDealMessage;
	
	/**
	 * Set once in onCreate from the lpt_deal_place extra; stays null if the extra is missing or
	 * has another type.
	 */
	protected DealPlace mDealPlace;
	/**
	 * Options for the place's category, filled on the UI thread when the deal manager reports
	 * success; null until then, which the adapter treats as an empty list.
	 */
	private CouponCategory[] mDealOptions;
	private DealOptionListAdapter mDealOptionAdapter;
	
	/**
	 * Only assigned in the no-deal branch of setUpUI, so onDestroy checks it for null before
	 * removing the listener.
	 */
	private LptDealDataManager mDealManager;
	
	/**
	 * Used by the adapter to inflate new rows.
	 */
	private LayoutInflater mInflator;
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DEAL_CATEGORY_FAILED    = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, and views can only be looked
        // up after it. The adapter is set before setUpUI so that a category result arriving later
        // has a list to refresh.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_place_with_deal);
        
        populateGlobalTitleBar();

        mExistingDealLayout = findViewById(R.id.existing_deal_layout);
        mDealOptionLayout = findViewById(R.id.deal_make_option_layout);
        
        mDealTitle = (TextView) findViewById(R.id.deal_place_title);
        mDealMessage = (TextView) findViewById(R.id.place_deal_exist_message);
        
        // Tapping anywhere on the existing-deal panel opens that deal's detail screen.
        mExistingDealLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDealClick(v);				
			}
		});
                
        Serializable obj = getIntent().getSerializableExtra("lpt_deal_place");
        // The instanceof check also rejects a missing extra, because null is never an instance of
        // any type.
        if (obj instanceof DealPlace) {
        	mDealPlace = (DealPlace) obj;
        }
        
        mDealOptionAdapter = new DealOptionListAdapter();
        setListAdapter(mDealOptionAdapter);
        
        mInflator = LayoutInflater.from(this);
        setUpUI();
    }
    
    /**
     * Sets the shared title bar text and wires its main-menu button.
     */
    private void populateGlobalTitleBar() {
        final View globalBar = findViewById(R.id.loopt_global_bar);
        final TextView screenTitle= (TextView) findViewById(R.id.screen_title);
        screenTitle.setText(R.string.make_a_deal);

        final View mainMenu = globalBar.findViewById(R.id.main_menu);

        mainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FlurryManager.traceEvent("Global_Main_Menu_Button",FlurryManager.getMapTuple("Calling_From","Deal_Place_With_Deal"));
                final Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                // CLEAR_TOP finishes any activities above an existing main-menu activity in the
                // task, so the back stack doesn't keep growing.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });  
    }
    
    
    private void setUpUI() {
    	if (mDealPlace == null || (mDealPlace.getDeal() == null)){
    		mExistingDealLayout.setVisibility(View.GONE);
    		mDealOptionLayout.setVisibility(View.VISIBLE);
    	    mDealTitle.setText(getResources().getString(R.string.title_select_a_deal));
    	    mDealMessage.setVisibility(View.GONE);
    	    mDealManager = CoreServices.getDealManager();
            // The listener is added before the request is sent, so the answer can't arrive
            // unheard; onDestroy removes it.
            mDealManager.addListener(this);
            // The loading views are shown here and hidden again in handleMessage once the deal
            // manager answers.
            setLoadingVisibility(true);
    	    // The options don't come back as a return value; they arrive later through
    	    // handleMessage.
    	    mDealManager.getDealCategoryInfo(mDealPlace.getCategoryId(), true);
    	    
    	} else {
    		mExistingDealLayout.setVisibility(View.VISIBLE);
    		mDealTitle.setText(getResources().getString(R.string.title_curent_deal));
    		// state 3 is an expired deal
    		if (mDealPlace.getDeal().getDealState() != 3) {
    			// The string resource takes the place's POI name as a format argument.
    			mDealMessage.setText(getResources().getString(R.string.deal_exist_message, mDealPlace.getPoiName()));
    			mDealMessage.setVisibility(View.VISIBLE);
    		} else {
    			mDealMessage.setVisibility(View.GONE);
    		}
    		mDealOptionLayout.setVisibility(View.GONE);
    	}
    	
    	((TextView) findViewById(R.id.place_name)).setText(mDealPlace.getPoiName());
    	String placeAddr = null;
    	// Builds the address block. With a blank city (whitespace-only counts as blank) the line
    	// is "S Z"; with city C it is "C, S Z". A non-blank street then goes on its own line
    	// above, giving "Street\nC, S Z".
    	if (mDealPlace.getCity().trim().length() == 0) {
    		placeAddr = mDealPlace.getState() + " " + mDealPlace.getZip();
    	} else {
    		placeAddr = mDealPlace.getCity() + ", " + mDealPlace.getState() + " " + mDealPlace.getZip();
    	}
    	
    	if (mDealPlace.getStreet().trim().length() != 0) {
    		placeAddr =  mDealPlace.getStreet() + "\n" + placeAddr;
    	}
    	
    	((TextView) findViewById(R.id.address)).setText(placeAddr);
    	bindDealInfo();
    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
		// The manager keeps a reference to this listener, so removing it here stops callbacks into
		// a destroyed activity.
		if (mDealManager != null) {
			mDealManager.removeListener(this);
		}
    }

	private void setLoadingVisibility(final boolean isLoading) {
        // Posted to the UI thread because handleMessage may call this from whatever thread
        // delivers the callback. The main and inline loading views are always toggled together.
        runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.loading_main).setVisibility(isLoading ? View.VISIBLE : View.GONE);
                findViewById(R.id.loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);				
			}
        	
        });
	}
	
	private void bindDealInfo() {
		
	    LptDeal mDeal = null; 
		if (mDealPlace != null) {
			mDeal = mDealPlace.getDeal();
		}
		
		// With no deal, the deal views are left as the layout defines them.
		if (mDeal == null) {
			return;
		}
        // Find the correct view host
        final ImageView extraSaveView = (ImageView) findViewById(R.id.extra_discount_icon);
        final LptCountdownTextView dealStateView = (LptCountdownTextView) findViewById(R.id.deal_state);

        // Set the remaining time for our countdown clock
        final LptCountdownTextView timerView = (LptCountdownTextView) findViewById(R.id.remaining_time);
        
        // set the listener as the deal state
        timerView.setTipListener(dealStateView);   
        timerView.setMillisUntilFinished(mDeal.getExpireTime());

        final TextView couponView = (TextView) findViewById(R.id.coupon_info);
        couponView.setText(mDeal.getName());

        final TextView placeView = (TextView) findViewById(R.id.poi_name);
        placeView.setText(mDeal.getPoiName());
        
        LptImageView deal_thumbnail = (LptImageView)findViewById(R.id.deal_thumbnail);
    	// The thumbnail is loaded only for a non-empty URL; otherwise the view keeps whatever
    	// image its layout gives it.
    	if ((mDeal.getThumbnailUrl() != null) && (mDeal.getThumbnailUrl().length()>0)) {
            deal_thumbnail.loadGenericImage(mDeal.getThumbnailUrl()); 
    	}

 
        // Set our deal state giving the proper color, status, and timer background
        final int dealState = mDeal.getDealState();
        // States 1, 2 and 3 each set the badge, the label text, the label colour and the timer.
        // Any other value leaves those views as laid out.
        if (dealState == 1) {
            extraSaveView.setVisibility(View.INVISIBLE);
            dealStateView.setText(R.string.deal_in_progress_label);
            dealStateView.setTextColor(getResources().getInteger(R.color.deal_orange));
            timerView.setVisibility(View.VISIBLE);
            timerView.setBackgroundResource(R.drawable.ic_deal_info_orange_timer_bg);
        } else if (dealState == 2) {
            extraSaveView.setVisibility(View.INVISIBLE);
            dealStateView.setText(R.string.deal_on_label);
            dealStateView.setTextColor(getResources().getInteger(R.color.deal_green));
            timerView.setVisibility(View.VISIBLE);
            timerView.setBackgroundResource(R.drawable.ic_deal_info_green_timer_bg);
            
            // Show the sold-out badge once the buy count reaches the maximum;
            // a maximum of -1 or 0 skips this check
	        if ((mDeal.getMaxAvailable() != -1) && (mDeal.getBuyCount() >= mDeal.getMaxAvailable()) && (mDeal.getMaxAvailable() != 0)) {
	            // For example, a maximum of 50 with 50 bought reaches this line, but 49 bought
	            // does not.
	            extraSaveView.setVisibility(View.VISIBLE);
	            extraSaveView.setImageResource(R.drawable.ic_deal_soldout_badge);
	        }
        } else if (dealState == 3) {
        	extraSaveView.setVisibility(View.INVISIBLE);
            dealStateView.setText(R.string.deal_expired_label);
            dealStateView.setTextColor(getResources().getInteger(R.color.solid_black));
            // INVISIBLE hides the timer but keeps its space in the layout, unlike GONE.
            timerView.setVisibility(View.INVISIBLE);
        }       
	}
	
	
	public void onMakeClick(View v) {
		// Reads the chosen option from the tag that getView set on the row, which is the clicked
		// view's parent. A click from a view without such a parent or tag does nothing.
		if (!(v.getParent() instanceof View)) {
			return;
		}
		
		if (!(((View) v.getParent()).getTag() instanceof CouponCategory)) {
			return;
		}
		
		CouponCategory dealOption = (CouponCategory) (((View) v.getParent()).getTag());
		
		FlurryManager.traceEvent("Make_A_Deal_Click",FlurryManager.getMapTuple("Calling_From","Deal_Place_With_Deal"));
		Intent intent = new Intent("android.intent.action.loopt.deal.request");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("lpt_deal_place", mDealPlace);
		intent.putExtra("lpt_deal_option_id", dealOption.getCatId());
		// The request screen receives the place and the option's category id, and its result comes
		// back to onActivityResult.
		startActivityForResult(intent, REQUEST_TO_MAKE_DEAL);
		
	}
	
	/**
	 * Opens place details only when there is a place with a POI id; the id is sent as its raw
	 * bytes under place_id.
	 */
	public void onDealPlaceClick(View v) {
		
		Guid placeId = null;
		if (mDealPlace != null) {
			placeId = mDealPlace.getPoiId();
		}
		
		if (placeId != null) {
			FlurryManager.traceEvent("Place_Details",FlurryManager.getMapTuple("Calling_From","Deal_Place_With_Deal"));
			final Intent intent = new Intent("android.intent.action.loopt.place_detail");
			intent.putExtra("place_id", placeId.getBytes());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Wired to the existing-deal panel in onCreate, and setUpUI shows that panel only when the
	 * place has a deal.
	 */
	public void onDealClick(View v) {
		FlurryManager.traceEvent("Deal_Detail_Click",FlurryManager.getMapTuple("Calling_From","Deal_Place_With_Deal"));
    	Intent intent = new Intent("android.intent.action.loopt.deal.detail");
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("lpt_deal", mDealPlace.getDeal());
    	startActivity(intent);			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful deal request closes this screen too. A cancel, or any other request code,
		// leaves it open.
		if (requestCode == REQUEST_TO_MAKE_DEAL && resultCode == RESULT_OK) {
			finish();
		}
	}
	
	@Override
	public Object handleMessage(int serviceID, int messageID, Object messagePayload) {
	 	 // 76: deal service; 12: categories loaded, 13: loading failed
	 	 if (serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER) {
	 		 // Only deal-manager messages are acted on; all others fall through to return null.
	 		 if (messageID == LptDealDataManager.MSG_DEAL_CATEGORY_SUCCESS) {
	 			runOnUiThread(new Runnable() {
		            @Override
		            public void run() {

		            	// The categories are re-read from the manager for this place's category,
		            	// and the list is refreshed on the UI thread, where list adapters are
		            	// updated.
		            	mDealOptions = mDealManager.getDealCategories(mDealPlace.getCategoryId());
		            	if (mDealOptionAdapter != null) {
		            		mDealOptionAdapter.notifyDataSetChanged();
		            	}
		            }
	            }); 
	 		 } else if (messageID == LptDealDataManager.MSG_DEAL_CATEGORY_FAILED) {
	 			 runOnUiThread(new Runnable() {
		    		 @Override
		             public void run() {
		                 showDialog(DIALOG_DEAL_CATEGORY_FAILED);
		             } 
		         });	
	 		 }
	 		// Hides the loading views for any deal-manager message, including IDs other than
	 		// success or failure.
	 		setLoadingVisibility(false);
	 	 }
		return null;
	}
	
	/**
	 * Adapts mDealOptions to the list, and each row's position doubles as its item id.
	 */
	private class DealOptionListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDealOptions == null? 0 : mDealOptions.length;
		}

		@Override
		public Object getItem(int position) {
			return mDealOptions == null? null : mDealOptions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused as they are; only new rows are inflated.
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.item_deal_option_layout, null);
			}
			
			CouponCategory dealOption = mDealOptions[position];
			((TextView) convertView.findViewById(R.id.deal_option_name)).setText(dealOption.getCatInfo());
			// onMakeClick reads this tag back to learn which option was chosen.
			convertView.setTag(dealOption);
			
			return convertView;
		}
		
	} 
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog: showDialog calls this once per id and then reuses the result. Ids
        // other than the failure id give null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DEAL_CATEGORY_FAILED:
                dialog = new AlertDialog.Builder(this)
                        .setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white,
                                R.string.deal_category_failed_message))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	dialog.dismiss();
                            }
                        }).create();
                break;
        }
        return dialog;
    }
}
