/*
 * Hosts three tabs (nearby deals, make a deal, wallet), each filled by an activity started from
 * its own intent action, under a title bar with main-menu and help buttons. onCreate registers the
 * activity with the core service delegator, and onDestroy removes it again. While registered, a
 * broadcast message can switch the view to the make-a-deal tab. The starting intent can pick the
 * first tab through "tab_to_focus" and pass a place-list force-refresh flag on to the make-a-deal
 * tab. Child activities can show or hide the shared loading view through ILoadingNotifiable, and
 * the soft keyboard is hidden whenever a tab other than make-a-deal is selected.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

public class DealMainTabActivity extends TabActivity implements ILoadingNotifiable, ILptServiceListener,
		TabHost.OnTabChangeListener {

	public static final String TAB_WALLET = "Wallet";
	public static final String TAB_NEARBY = "Nearby Deal";
	public static final String TAB_MAKE_DEAL = "Make A Deal";

	/**
	 * These indices follow the order of the addTab calls in onCreate: nearby first, then make a
	 * deal, then wallet. If the calls are reordered, these values must change too.
	 */
	public static final int TAB_WALLET_INDEX = 2;
	public static final int TAB_MAKE_DEAL_INDEX = 1;
	public static final int TAB_NEARBY_INDEX = 0;

	private TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deal_tab);
		CoreServices.getServiceDelegator().addListener(this);

		populateGlobalTitleBar();
		
		mTabHost = getTabHost();
		mTabHost.setup();
		// The tabs must be added in the order the TAB_*_INDEX constants assume.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_NEARBY).setIndicator(buildIndicator(R.string.tab_deal_nearby))
				.setContent(new Intent("android.intent.action.loopt.deal.nearby").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
		Intent makeDealIntent = new Intent("android.intent.action.loopt.deal.places");
		makeDealIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The flag is forwarded only when true, so in every other case the place list falls back
		// to its own default of false.
		boolean forcePlaceListRefresh = getIntent().getBooleanExtra("lpt_place_list_force_refresh", false);
		if (forcePlaceListRefresh) {
			makeDealIntent.putExtra("lpt_place_list_force_refresh", true);
		}

		mTabHost.addTab(mTabHost.newTabSpec(TAB_MAKE_DEAL).setIndicator(buildIndicator(R.string.tab_make_deal))
				.setContent(makeDealIntent));

		mTabHost.addTab(mTabHost.newTabSpec(TAB_WALLET).setIndicator(buildIndicator(R.string.tab_wallet))
				.setContent(new Intent("android.intent.action.loopt.deal.wallet").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.setOnTabChangedListener(this);
		
		// Without the extra this starts on the nearby tab. A value passed in should be one of the
		// three TAB_*_INDEX constants.
		int defaultTabIndex = getIntent().getIntExtra("tab_to_focus", TAB_NEARBY_INDEX);
		mTabHost.setCurrentTab(defaultTabIndex);
		
		ChomponManager mChomponManager = ChomponManager.getInstance();
		mChomponManager.updateChomponUser(true);
	}

	
	private void populateGlobalTitleBar() {
		View globalBar = findViewById(R.id.loopt_global_bar);
		TextView screenTitle = (TextView) findViewById(R.id.screen_title);
		screenTitle.setText("u-Deals");
		
		// main menu button
		View mainMenu = globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Deal_Main_Tab"));
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		// help
		ImageButton mHelpIcon = (ImageButton)globalBar.findViewById(R.id.right_button);
		mHelpIcon.setImageResource(R.drawable.ic_all_help);
		mHelpIcon.setVisibility(View.VISIBLE);
		mHelpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryManager.traceEvent("Deal_Help_Screen_Displayed", FlurryManager.getMapTuple("Calling_From", "Deal_Main_Tab"));
				Intent intent = new Intent("android.intent.action.loopt.help");
				intent.putExtra("help_option", LptConstants.DISPLAY_MAGUIRE_HELP);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		// search button does nothing yet
		ImageButton search = (ImageButton)globalBar.findViewById(R.id.third_button);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

	}
	

	/**
	 * The tab widget is passed as the parent so the inflated view gets matching layout params.
	 * attachToRoot is false because the TabHost attaches the indicator itself.
	 */
	private View buildIndicator(int textRes) {
		final var tvIndiactor = (TextView) getLayoutInflater().inflate(R.layout.item_deal_tab_indicator,
				getTabWidget(), false);
		tvIndiactor.setText(textRes);
		return tvIndiactor;
	}

	/**
	 * This is static so any activity can call it. Any view attached to the window works, because
	 * only its application window token is used.
	 */
	public static void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	@Override
	public void showSpinner(final boolean when) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DealMainTabActivity.this.findViewById(R.id.loading).setVisibility(when ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session starts here and stops in onStop, so it covers exactly the time the
		// activity is visible.
		FlurryManager.startFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CoreServices.getServiceDelegator().removeListener(this);
	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {
		// Only broadcast message 1 is acted on, and it selects the make-a-deal tab. Every message
		// gets a null reply.
		if (serviceID == ServiceRegistry.SERVICE_BROADCAST) {
			if (messageID == 1) {
				mTabHost.setCurrentTab(TAB_MAKE_DEAL_INDEX);
			}
		}
		return null;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The keyboard stays up only on the make-a-deal tab, whose place list has text fields.
		if (!tabId.equals(TAB_MAKE_DEAL)) {
			hideSoftKeyboard(this, mTabHost);
		}
	}
	
}
