/*
 * Shows the details of one deal, with a Store tab, a User Info tab and a terms tab. It can also
 * step forward and back through the deal manager's deal list when no single deal was passed in.
 * onCreate reads the intent extras to choose the mode and builds the title bar and tabs. Each
 * onResume calls updateDealDetailLayout, which picks the current deal, may request its details by
 * id, binds the main view and asks the deal manager for the place and the requester profile. Those
 * replies arrive later in handleMessage and fill the tabs on the UI thread. Sharing goes through
 * Facebook login and permission callbacks, a Twitter linkup activity plus a settings-change
 * message, a share activity, or a network packet for SMS; every listener registered in onCreate is
 * removed in onDestroy.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FBHandler;
import com.facebook.handlers.FBPermissionManager;
import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.R;
import com.syleren.activity.settings.LinkupActivity;
import com.syleren.data.Guid;
import com.syleren.data.deal.LptDeal;
import com.syleren.data.deal.PublicProfile;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptCountdownButton;
import com.syleren.extension.LptCountdownTextView;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.managers.SettingDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.deals.GetShareTextPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity class of deal detail view
 * 
 */
public class DealDetailActivity extends TabActivity implements ILptServiceListener, ILptNetworkListener, IFBListener {

	/**
	 * onActivityResult tells results apart by these request codes, and any other code is handed to
	 * the Facebook authorizeCallback.
	 */
	private static final int LINK_REQUEST_CODE = 1;
	private static final int CHOMPON_CREDNETIAL_CONFIRM_REQUEST_CODE = 2;

	/**
	 * The tab indices must match the order in which onCreate adds the tabs: store 0, user info 1,
	 * term 2.
	 */
	public static final String TAB_TERM = "Standard Term";
	public static final int TAB_TERM_INDEX = 2;
	public static final String TAB_STORE = "Store";
	public static final int TAB_STORE_INDEX = 0;
	public static final String TAB_USER_INFO = "User Info";
	public static final int TAB_USER_INFO_INDEX = 1;

	//Deal SDK variable
	protected LptDeal  mCurrentDeal = null;
	/**
	 * -1 means no id was given; fetch-by-id mode needs both this id and mChomponDID.
	 */
	protected long     mDealId      = -1;
	protected String   mChomponDID  = null;
	/**
	 * Index into mAllDeals, used only when mSingleViewMode is false.
	 */
	protected int      mCurrentDealIndex = 0;
	protected ArrayList<LptDeal> mAllDeals = new ArrayList<LptDeal>();
	/**
	 * True when a deal object or an id pair came in the intent; it hides the next and previous
	 * buttons and stops updateDealDetailLayout from replacing mCurrentDeal from the list.
	 */
	protected boolean  mSingleViewMode  = false;
	/**
	 * One-shot flag, cleared after the first detail request so a later onResume does not fetch
	 * again.
	 */
	protected boolean  mDealDetailsByIdMode = false;

	//Views widget
	private TabHost mTabHost;
	/**
	 * Shown or hidden by updateDealDetailLayout, setLoadingVisibility and handleNoDealDetailsInfo.
	 */
	View mDealDetailsView;	

	//Deal SDK manager
	protected LptDealDataManager mDealManager;

	//Facebook manager
	private FacebookManager mFacebookManager;

	/* (non-Javadoc)
	 * @see android.app.ActivityGroup#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deal_detail);

		// Registering here lets handleMessage receive MSG_LOOPT_LINK_CHANGED after a Twitter link
		// made from onTwitterShareClick.
		CoreServices.getSettingDataManager().addSettingDataListener(this);

		// Add BLL notification listeners
		mDealManager = CoreServices.getDealManager();
		mDealManager.addListener(this);

		//Register for Facebook handler
		mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		mFacebookManager.addFBListener(this);

		//Get the deal from bundle
		Serializable obj = getIntent().getSerializableExtra("lpt_deal");
		// instanceof is false for null, so without the extra mCurrentDeal stays null and list mode
		// remains possible.
		if ( obj instanceof LptDeal )
		{
			mCurrentDeal = (LptDeal)obj;
			mSingleViewMode = true;
		}

		//Get the deal id and chompon id from bundle
		mDealId = getIntent().getLongExtra("lpt_deal_id", -1);
		mChomponDID = getIntent().getStringExtra("lpt_deal_chompon_did");
		// Both extras are required; an id without a chompon id leaves the activity in its earlier
		// mode.
		if ( mDealId != -1 && mChomponDID != null )
		{
			mSingleViewMode = true;
			mDealDetailsByIdMode = true;
		}

		//Get the deal index in case of back/next
		mCurrentDealIndex = getIntent().getIntExtra("lpt_deal_index", 0);

		// Must run after mSingleViewMode is settled, because it decides whether the next and
		// previous buttons are shown.
		populateGlobalTitleBar();

		mTabHost = getTabHost();
		mTabHost.setup();		
		mTabHost.addTab(mTabHost.newTabSpec(TAB_STORE)
				.setIndicator(buildIndicator(R.string.tab_store))
				.setContent(R.id.store_layout));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_USER_INFO)
				.setIndicator(buildIndicator(R.string.tab_user_info))
				.setContent(R.id.user_info_layout));		
		mTabHost.addTab(mTabHost.newTabSpec(TAB_TERM)
				.setIndicator(buildIndicator(R.string.tab_standard_term))
				.setContent(R.id.deal_term_layout));
		int defaultTabIndex = getIntent().getIntExtra("tab_to_focus", TAB_TERM_INDEX);
		mTabHost.setCurrentTab(defaultTabIndex);

		mDealDetailsView = findViewById(R.id.deal_detail_layout);

		// A first snapshot; in list mode updateDealDetailLayout fetches the list again on every
		// call.
		mAllDeals = CoreServices.getDealManager().getAllDeals();
	}

	/* (non-Javadoc)
	 * @see android.app.ActivityGroup#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Runs each time the activity returns to the front, so the deal is bound again with the
		// latest list or deal data.
		updateDealDetailLayout();

		//Make sure scroll to top
		scrollViewToTop(); 
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mDealManager.removeListener(this);
		if ( mFacebookManager != null )
		{
			mFacebookManager.removeFBListener(this);
		}
		CoreServices.getSettingDataManager().removeSettingDataListener(this);
	}

	/**
	 * Method to scroll the view to top
	 */
	private void scrollViewToTop() {
		// post defers the scroll until the view is laid out, so fullScroll works on the newly
		// bound content.
		final ScrollView scroll = (ScrollView)findViewById(R.id.deal_detail_scroll_view);
		scroll.post(new Runnable() {            
			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_UP);
			}
		});
	}

	/**
	 * Update the BUY A DEAL layout controls
	 */
	private void updateDealDetailLayout()
	{
		//Load the deal and deal images
		if ( !mSingleViewMode )
		{
			// The index is checked against the current size; if it is past the end (index 5 with 3
			// deals), mCurrentDeal keeps its previous value, which may be null.
			mAllDeals = CoreServices.getDealManager().getAllDeals();
			if ( mCurrentDealIndex < mAllDeals.size())
			{
				mCurrentDeal = mAllDeals.get(mCurrentDealIndex);
			}
		}
		if ( mDealDetailsByIdMode )
		{
			// The loading view covers the details until MSG_DEAL_DETAIL_SUCCESS arrives;
			// handleMessage then sets mCurrentDeal and calls this method again, now with the flag
			// cleared.
			setLoadingVisibility(true);
			mDealManager.getDealDetail(mDealId, mChomponDID, true);
			mDealDetailsByIdMode = false;
		}
		if( null != mCurrentDeal )
		{
			// runOnUiThread runs at once on the UI thread and posts otherwise, because this method
			// is also reached from handleMessage.
			runOnUiThread(new Runnable() {
				public void run()
				{
					mDealDetailsView.setVisibility(View.VISIBLE);	
				}
			});

			// bindTabViews starts the async place and profile requests whose replies fill the
			// tabs.
			bindDealDetailView(mCurrentDeal);
			bindTabViews(mCurrentDeal);			
		}
	}

	/**
	 * Method to hide/show loading activities
	 */
	private void setLoadingVisibility(final boolean visible) {
		runOnUiThread(new Runnable() {
			public void run()
			{
				View loadingMain = findViewById(R.id.loading_main);
				loadingMain.setVisibility(visible ? View.VISIBLE : View.GONE);
				showSpinner(visible);
				// Only a visible details view is touched, so this call can only hide it; showing
				// it again is left to updateDealDetailLayout.
				if ( mDealDetailsView.getVisibility() == View.VISIBLE )
				{
					mDealDetailsView.setVisibility(visible ? View.GONE : View.VISIBLE);
				}
			}
		});
	}	

	/**
	 * Method to bind all information to controls located in detail view
	 * @param deal
	 */
	private void bindDealDetailView(final LptDeal deal)
	{
		// All widgets are bound in one UI-thread runnable that captures the deal passed in.
		runOnUiThread(new Runnable() {
			public void run()
			{
				LptCountdownButton actionButton = (LptCountdownButton) findViewById(R.id.makedealButton);

				TextView dealName = (TextView) findViewById(R.id.coupon_info);
				dealName.setText(deal.getName());

				TextView dealOriginalPrice = (TextView) findViewById(R.id.old_price);
				// Prices are appended to "$" as returned, with no formatting here.
				dealOriginalPrice.setText("$" + deal.getOrigPrice());

				TextView dealNewPrice = (TextView) findViewById(R.id.new_price);
				dealNewPrice.setText("$" + deal.getNewPrice());

				TextView dealDiscount = (TextView) findViewById(R.id.discount);
				dealDiscount.setText(deal.getSavePercen() + "%");

				TextView dealPlaceName = (TextView) findViewById(R.id.place_name);
				dealPlaceName.setText(deal.getPoiName());

				TextView dealBuyCountDesc = (TextView) findViewById(R.id.buycount_desc);
				TextView dealState = (TextView)findViewById(R.id.deal_state);
				TextView tippingStatus = (TextView)findViewById(R.id.tipping_desc);
				LptCountdownTextView remainingTime = (LptCountdownTextView)findViewById(R.id.remaining_time);

				// The countdown text and the action button both take the same expire time.
				remainingTime.setMillisUntilFinished(deal.getExpireTime());
				actionButton.setMillisUntilFinished(deal.getExpireTime());

				ImageView extraDiscountIcon = (ImageView)findViewById(R.id.extra_discount_icon);

				// Built for every state but shown only in state 2.
				String tippingStatusText = "Tipped on " + LptUtil.getFormatDateTime(deal.getStartTime(), false);

				LptImageView dealThumbnail = (LptImageView) findViewById(R.id.deal_thumbnail);
				// With a null or empty URL no load starts, and the thumbnail keeps whatever it
				// showed before.
				if (deal.getImageUrl() != null && deal.getImageUrl().length() > 0) 
				{
					dealThumbnail.loadGenericImage(deal.getImageUrl());
				}

				//Show tipped/not-tipped deal		
				int currentState = deal.getDealState();
				// State 2 shows a green buy button, state 1 an orange commit button and state 3
				// the expired label with an optional reactivate button; any other value leaves the
				// widgets as the previous bind left them.
				if (currentState == 2)
				{
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setText(R.string.btn_buy_a_deal);
					actionButton.setBackgroundResource(R.drawable.a_button_oval_green);

					dealState.setText(R.string.deal_on_label);
					remainingTime.setVisibility(View.VISIBLE);
					//Don't show the SoldExtra badge
					extraDiscountIcon.setVisibility(View.INVISIBLE);

					// A count of 0 hides the text, 1 uses the singular person string and more than
					// 1 the plural people string.
					if ((deal.getBuyCount() == 0)) 
					{
						dealBuyCountDesc.setVisibility(View.INVISIBLE);
					}
					else 
					{
						dealBuyCountDesc.setVisibility(View.VISIBLE);
						if (deal.getBuyCount() > 1)
							dealBuyCountDesc.setText(getString(R.string.deal_people_bought_this_deal_label, deal.getBuyCount()));
						else
							dealBuyCountDesc.setText(getString(R.string.deal_person_bought_this_deal_label, deal.getBuyCount()));
					}	

					//Show deal tipped time if it's already tipped
					tippingStatus.setVisibility(View.VISIBLE);
					tippingStatus.setText(tippingStatusText);

					//If the deal has reached its maximum, show the sold-out badge instead of the button
					if (deal.getMaxAvailable() != -1 && deal.getBuyCount() >= deal.getMaxAvailable() && deal.getMaxAvailable() != 0) 
					{
						actionButton.setVisibility(View.INVISIBLE);
						extraDiscountIcon.setVisibility(View.VISIBLE);
						extraDiscountIcon.setImageResource(R.drawable.ic_deal_soldout_badge);
					}
				} 
				else if (currentState == 1) 
				{
					// Create a deal button
					actionButton.setText(R.string.btn_commit_a_deal);
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setBackgroundResource(R.drawable.a_button_oval_orange);

					dealState.setText(R.string.deal_in_progress_title_label);
					remainingTime.setVisibility(View.VISIBLE);
					dealBuyCountDesc.setVisibility(View.INVISIBLE);
					extraDiscountIcon.setVisibility(View.INVISIBLE);

					//Show deal will be tipped text
					tippingStatus.setVisibility(View.VISIBLE);
					tippingStatus.setText(R.string.deal_waiting_to_tip_label);

					// Same 0/1/many choice as state 2, but with the committed strings.
					if ((deal.getBuyCount() == 0)) 
					{						
						dealBuyCountDesc.setVisibility(View.INVISIBLE);
					}
					else 
					{
						dealBuyCountDesc.setVisibility(View.VISIBLE);
						if (deal.getBuyCount() > 1)
							dealBuyCountDesc.setText(getString(R.string.deal_people_commited_this_deal_label, deal.getBuyCount()));
						else
							dealBuyCountDesc.setText(getString(R.string.deal_person_commited_this_deal_label, deal.getBuyCount()));
					}	
				} 
				else if (currentState == 3) 
				{
					// With a non-dealable deal the button is hidden, and onCommitADealClick also
					// ignores state 3 in that case.
					if ( !deal.isDealable() )
					{
						actionButton.setVisibility(View.INVISIBLE);
					}
					else
					{
						//Reactivate
						actionButton.setEnabled(true);
						actionButton.setText(R.string.btn_reactivate_a_deal);
						actionButton.setBackgroundResource(R.drawable.a_button_oval_blue);
						actionButton.setVisibility(View.VISIBLE);
					}

					//Deal Status
					dealState.setText(R.string.deal_expired_label);		
					remainingTime.setVisibility(View.INVISIBLE);
					extraDiscountIcon.setVisibility(View.INVISIBLE);
					tippingStatus.setVisibility(View.INVISIBLE);

					//In case deal still has buyer counts
					if (deal.getBuyCount() == 0) 
					{
						dealBuyCountDesc.setVisibility(View.INVISIBLE);						
					}
					else 
					{
						dealBuyCountDesc.setVisibility(View.VISIBLE);
						if ( deal.getBuyCount() > 1 )
							dealBuyCountDesc.setText(getString(R.string.deal_people_bought_this_deal_label, deal.getBuyCount()));
						else
							dealBuyCountDesc.setText(getString(R.string.deal_person_bought_this_deal_label, deal.getBuyCount()));
					}	
				}

				TextView dealTerm = (TextView) findViewById(R.id.store_term_content);
				// Html.fromHtml renders markup in the terms text instead of showing the raw tags.
				dealTerm.setText( Html.fromHtml(deal.getTerm()));
			}
		});
	}

	/**
	 * Load additional information for three tabs
	 * @param deal
	 */
	private void bindTabViews(final LptDeal deal)
	{
		// Request store and requester information
		mDealManager.getPlace(deal.getPoiId());
		mDealManager.getRequesterProfile(deal.getRequestUserId());
	}

	/**
	 * Update store tab view information
	 * @param place
	 */
	private void updateStoreTabView(final R2PlaceItem place)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				TextView poiName = (TextView) findViewById(R.id.store_name);
				poiName.setText(place.Name);

				TextView poiAddress = (TextView) findViewById(R.id.store_address);
				poiAddress.setText(place.getAddress(true));					
				// addLinks scans the text already set, so setText has to come first; the address
				// becomes a tappable map link.
				Linkify.addLinks(poiAddress, Linkify.MAP_ADDRESSES);

				String poiPhoneNum = LptUtil
						.getFormattedPhoneNumber(place.PhoneNumber);		

				TextView poiPhone = (TextView) findViewById(R.id.store_phone);
				poiPhone.setText(poiPhoneNum);
				// Links the formatted number from LptUtil, not the raw PhoneNumber field.
				Linkify.addLinks(poiPhone, Linkify.PHONE_NUMBERS);

				TextView poiWeb = (TextView) findViewById(R.id.store_web);
				poiWeb.setText(place.WebsiteUrl);
				Linkify.addLinks(poiWeb, Linkify.WEB_URLS);
			}
		});
	}

	/**
	 * Update the user tab view information
	 * @param profile
	 */
	private void updateUserTabView(final PublicProfile profile)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				LptImageView requesterPhotoImage = (LptImageView) findViewById(R.id.requester_photo);
				// A null picture id or one equal to Guid.EMPTY skips the load, leaving the
				// previous photo in place.
				if (profile.getPictureId() != null && !profile.getPictureId().equals(Guid.EMPTY)) {
					requesterPhotoImage.loadImage(profile.getPictureId().getBytes(), (byte) 0);
				}

				TextView requesterWorkingName = (TextView) findViewById(R.id.requester_name);
				// The format string takes the requester's name followed by the last initial.
				requesterWorkingName.setText(getString(R.string.deal_details_creator_name, profile.getName(), profile.getLastInitial()));
			}
		});		
	}

	/**
	 * Method to process on next deal button click
	 * @param v
	 */
	private void onClickNextDeal(View v)
	{
		if ( mAllDeals.size() > 0 )
		{
			FlurryManager.traceEvent("Deal_Detail_Next_Deal");
			// Wraps around: with 5 deals, index 4 goes to 0. With a single deal the next index
			// equals the current one, so nothing is rebound.
			int nextDealIndex = (mCurrentDealIndex + 1) % mAllDeals.size();
			if ( nextDealIndex != mCurrentDealIndex )
			{
				mCurrentDealIndex = nextDealIndex;
				updateDealDetailLayout();
			}
		}
	}

	/**
	 * Method to process on previous deal button click
	 * @param v
	 */
	private void onClickPreviousDeal(View v)
	{
		if ( mAllDeals.size() > 0 )
		{
			FlurryManager.traceEvent("Deal_Detail_Prev_Deal");
			// Adding the size before the modulo keeps the result non-negative, since Java's % of
			// -1 is -1. Index 0 with 5 deals gives (0+5-1)%5 = 4.
			int prevDealIndex = (mCurrentDealIndex + mAllDeals.size() - 1) % mAllDeals.size();
			if ( prevDealIndex != mCurrentDealIndex )
			{
				mCurrentDealIndex = prevDealIndex;
				updateDealDetailLayout();
			}
		}
	}

	/**
	 * Method to process on facebook share button is clicked
	 * @param v
	 */
	public void onFacebookShareClick(View v)
	{
		FlurryManager.traceEvent("Deal_Facebook_Share_Button", FlurryManager.getMapTuple("Calling_From", "Deal_Details"));
		// Without a valid session, login starts, and onFacebookStatus continues with the
		// permission request and then the share.
		if (!mFacebookManager.isFacebookSessionValid(this)) 
		{
			mFacebookManager.login(this);
		} 
		else
		{			
			startDealShareActivity(1);
		}
	}	

	/**
	 * Method to process on twitter share button is clicked
	 * @param v
	 */
	public void onTwitterShareClick(View v)
	{
		FlurryManager.traceEvent("Deal_Twitter_Share_Button", FlurryManager.getMapTuple("Calling_From", "Deal_Details"));
		//Check if Twitter is linked or not
		if ( CoreServices.getSettingDataManager().isTwitterLinkEnabled() )
		{
			startDealShareActivity(2);
		}
		else
		{
			//Link the twitter
			Intent linkupIntent = new Intent("android.intent.action.loopt.linkupactivity");
			// The link type is boxed as a Byte, so the receiving activity must read it as a byte
			// extra.
			linkupIntent.putExtra("loopt_linkup_type", new Byte(LinkupActivity.TYPE_TWITTER));
			// onActivityResult reloads the link settings on RESULT_OK and shows a toast otherwise.
			startActivityForResult(linkupIntent, LINK_REQUEST_CODE);
		}

	}

	/**
	 * Method to process on email share button is clicked
	 * @param v
	 */
	public void onEmailShareClick(View v)
	{
		FlurryManager.traceEvent("Deal_Email_Share_Button", FlurryManager.getMapTuple("Calling_From", "Deal_Details"));
		startDealShareActivity(3);
	}
	
	/**
	 * Method to process on SMS share button is clicked
	 * @param v
	 */
	public void onSMSShareClick(View v)
	{
		FlurryManager.traceEvent("Deal_SMS_Share_Button", FlurryManager.getMapTuple("Calling_From", "Deal_Details"));
		//Send packet to retrieve the share text
		GetShareTextPacket getShareTextPacket = new GetShareTextPacket(mCurrentDeal.getChompOnID(), mCurrentDeal.getId());
		CoreServices.getNetworkProvider().executeRequestAsync(getShareTextPacket, this);
		showSpinner(true);
	}

	/**
	 * Start share deal activity
	 *
	 */
	private void startDealShareActivity(int shareOption)
	{
		// shareOption is 1 from the Facebook path, 2 from the Twitter path and 3 from email.
		Intent sharingIntent = new Intent("android.intent.action.loopt.deal.share");
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing share activity in the task instead of
		// stacking a new one.
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sharingIntent.putExtra("lpt_deal", mCurrentDeal);
		sharingIntent.putExtra("lpt_deal_share_option", shareOption);
		startActivity(sharingIntent);
	}	

	/**
	 * Populate the global title bar
	 */
	private void populateGlobalTitleBar()
	{
		View globalBar = findViewById(R.id.loopt_global_bar);

		//set proper title
		TextView title = (TextView)findViewById(R.id.screen_title);
		title.setText(R.string.title_buy_a_deal);

		View mainMenu = (View)globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Deal_Details"));
				Intent mainMenuIntent = new Intent("android.intent.action.loopt.mainmenu");
				mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainMenuIntent);
			}
		});

		// Next and previous buttons are wired only in list mode; in single view mode they keep
		// their layout defaults.
		if(!mSingleViewMode)
		{
			ImageButton searchNext = (ImageButton) globalBar.findViewById(R.id.right_button);
			searchNext.setImageResource(R.drawable.a_deal_search_next_button);
			searchNext.setVisibility(View.VISIBLE);
			searchNext.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					onClickNextDeal(v);						
				}
			});

			ImageButton searchPrevious = (ImageButton) globalBar.findViewById(R.id.third_button);
			searchPrevious.setImageResource(R.drawable.a_deal_search_previous_button);
			searchPrevious.setVisibility(View.VISIBLE);
			searchPrevious.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					onClickPreviousDeal(v);						
				}
			});
		}
	}

	/**
	 * Build tab title
	 * @param resource
	 * @return
	 */
	private View buildIndicator(int resource) {
		// Inflating against the tab widget with attachToRoot false applies its layout params while
		// leaving the attaching to TabHost.
		final TextView indicator = (TextView)getLayoutInflater().inflate(
				R.layout.item_deal_detail_tab_indicator,
				getTabWidget(),
				false);
		indicator.setText(resource);
		return indicator;
	}	

	/**
	 * Show spin-wheel
	 * @param show
	 */
	public void showSpinner(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run()
			{
				View loadingBar = findViewById(R.id.loading);
				loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopFlurrySession in onStop.
		FlurryManager.startFlurrySession(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	/**
	 * Handle the case there is no deal detail information
	 *
	 */
	private void handleNoDealDetailsInfo()
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				// Replaces both the details and the loading view with the no-details layout after
				// a failed fetch by id.
				findViewById(R.id.no_deal_detail_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.deal_detail_layout).setVisibility(View.GONE);
				findViewById(R.id.loading_main).setVisibility(View.GONE);
			}
		});

	}	

	/**
	 * Process on commit a deal button is clicked
	 * @param v
	 */
	public void onCommitADealClick(View v)
	{
		HashMap<String, String> dealDetailsFlurry = new HashMap<String, String>(2);
		dealDetailsFlurry.put("Deal_Detail_Deal_ID", Long.toString(mCurrentDeal.getId()));
		dealDetailsFlurry.put("Deal_Place_List_Search_Location", mCurrentDeal.getChompOnID());

		//Process based on deal state
		if ( mCurrentDeal.getDealState() == 2 )
		{
			FlurryManager.traceEvent("Deal_Buy_A_Deal_Click", dealDetailsFlurry);
			Intent dealCreationIntent = new Intent("android.intent.action.loopt.deal.usercreation");
			dealCreationIntent.putExtra("lpt_deal", mCurrentDeal);
			dealCreationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dealCreationIntent);
		}
		else if ( mCurrentDeal.getDealState() == 3 && 
				mCurrentDeal.isDealable() )
		{
			//Re-activate the deal
			FlurryManager.traceEvent("Deal_Reactivate_A_Deal_Click", dealDetailsFlurry);
			Intent reactivateDealIntent = new Intent("android.intent.action.loopt.deal.reactivate");
			reactivateDealIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			reactivateDealIntent.putExtra("lpt_deal", mCurrentDeal);
			startActivity(reactivateDealIntent);
		}
		else if ( mCurrentDeal.getDealState() == 1 )
		{
			FlurryManager.traceEvent("Deal_Commit_A_Deal_Click", dealDetailsFlurry);
			Intent dealCreationIntent = new Intent("android.intent.action.loopt.deal.usercreation");
			dealCreationIntent.putExtra("lpt_deal", mCurrentDeal);
			dealCreationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(dealCreationIntent, CHOMPON_CREDNETIAL_CONFIRM_REQUEST_CODE);
		}
	}

	/* (non-Javadoc)
	 * @see com.syleren.framework.inf.ILptServiceListener#handleMessage(int, int, java.lang.Object)
	 */
	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		// The deal manager and the settings manager both report here through the listeners added
		// in onCreate.
		if ( serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER )
		{
			if (messageID == LptDealDataManager.MSG_DEAL_PLACE_DETAIL_SUCCESS )
			{
				if ( data instanceof R2PlaceItem )
				{
					R2PlaceItem place = (R2PlaceItem) data;

					if(mCurrentDeal != null)
					{
						// Filter, confirming the message is intended for the current deal
						if (place.Id.equals(mCurrentDeal.getPoiId())) 
						{
							updateStoreTabView(place);
						}
					}
				}
			} 
			else if (messageID == LptDealDataManager.MSG_DEAL_REQUESTER_SUCCESS ) 
			{
				if ( data instanceof PublicProfile )
				{
					PublicProfile requesterProfile = (PublicProfile)data;
					updateUserTabView(requesterProfile);
				}
			} 
			else if ( messageID == LptDealDataManager.MSG_DEAL_DETAIL_SUCCESS )
			{
				if ( data instanceof LptDeal )
				{
					// The deal from a fetch by id replaces the current one; mDealDetailsByIdMode
					// is already false, so the rebind does not fetch again.
					mCurrentDeal = (LptDeal) data;
					updateDealDetailLayout();					
				}
			}
			else if ( messageID == LptDealDataManager.MSG_DEAL_DETAIL_FAILED )
			{
				handleNoDealDetailsInfo();
			}
		}
		else if( serviceID == ServiceRegistry.SERVICE_SETTING_MANAGER ) 
		{					
			if ( messageID == SettingDataManager.MSG_LOOPT_LINK_CHANGED ) 
			{
				// A link change starts the Twitter share only if Twitter is now linked.
				if ( CoreServices.getSettingDataManager().isTwitterLinkEnabled() )
				{
					startDealShareActivity(2);
				}
			}
		}

		// Turn off the spinner
		setLoadingVisibility(false);
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == LINK_REQUEST_CODE )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				//redownload settings
				final boolean reload = true;
				// The reloaded settings raise MSG_LOOPT_LINK_CHANGED, which handleMessage turns
				// into the Twitter share.
				CoreServices.getSettingDataManager().getLooptLinkSetting(DealDetailActivity.this, reload);
			}
			else
			{
				//Show error message
				Toast.makeText(DealDetailActivity.this, R.string.network_coverage, Toast.LENGTH_LONG).show();
			}
		}
		else if ( requestCode == CHOMPON_CREDNETIAL_CONFIRM_REQUEST_CODE )
		{
			if ( resultCode == RESULT_OK )
			{
				finish();
			}
		}
		else
		{
			// Any request code other than the two above is handed to the Facebook SDK to complete
			// its login flow.
			mFacebookManager.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
	}

	/* (non-Javadoc)
	 * @see com.facebook.handlers.IFBListener#onFacebookStatus(int, int, java.lang.String, java.lang.Object)
	 */
	public void onFacebookStatus(int serviceId, int statusCode, String errorReason, Object extras) 
	{
		switch(serviceId) 
		{
		case IFBListener.FB_SERVICE_LOGIN:
			// After a successful login, publishing permission is requested; the answer comes back
			// as FB_SERVICE_INVOKE_PERMISSION.
			if ( statusCode == IFBListener.FB_STATUS_SUCCESS )
			{
				//Request the publishing permissions
				invokeCheckinPermission();
			}
			else
			{
				//Show error Toast message
				String failMessage = getResources().getString(R.string.facebook_login_failed);
				toastStatus(failMessage);
			}
			break;		

		case IFBListener.FB_SERVICE_INVOKE_PERMISSION:
			// Only a granted permission starts the Facebook share (option 1); a denial shows a
			// toast.
			if ( statusCode == IFBListener.FB_PERMISSION_GRANTED )
			{
				//Start the share activity
				startDealShareActivity(1);
			}
			else
			{
				//Show error Toast message
				String failMessage = getResources().getString(R.string.facebook_permission_deny);
				toastStatus(failMessage);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Invoke needed permission from user
	 *
	 */
	private void invokeCheckinPermission()
	{
		//Invoke checkin permission
		final int[] permission_type = new int[]{4, 3};
		// The permission codes in permission_type are passed unchanged, and the result is reported
		// to this listener through onFacebookStatus.
		FBPermissionManager.invokePermisionDialog(this, 
				mFacebookManager.getFacebook(), 
				this, 
				FBHandler.getLooptApplicationID(),
				permission_type);

	}
	
	/* (non-Javadoc)
	 * @see com.syleren.framework.inf.ILptNetworkListener#networkEvent(int, com.syleren.network.NetworkPacket)
	 */
	@Override
	public void networkEvent(int requestId, NetworkPacket packet)
	{
		if ( packet instanceof GetShareTextPacket )
		{			
			// A requestId of 0 means the share text arrived; any other value shows the network
			// error toast.
			if ( requestId == 0 )
			{
				GetShareTextPacket shareTextPacket = (GetShareTextPacket) packet;
				String sharingText = shareTextPacket.textMessage;
				//Send opentext command
				CoreServices.getPlatformInvoker().text(0L, sharingText);
			}
			else
			{
				String errorMessage = getResources().getString(R.string.network_coverage);
				toastStatus(errorMessage);
			}
			
			//Hide loading
			showSpinner(false);
		}
	}

	/**
	 * Show Toast message
	 *
	 */
	private void toastStatus(final String status)
	{
		// Callers include network and Facebook callbacks, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DealDetailActivity.this, status, Toast.LENGTH_SHORT).show();
			}
		});
	}	
}
