/*
 * Shows the user's deals in progress and coupons as one list split into two captioned sections,
 * with a fixed header that names the section at the top of the scrolled list. onCreate wires the
 * views, registers the activity as a listener on the deal data manager and builds the sectioned
 * adapter. onResume and the refresh menu item request the wallet and show a spinner. When the
 * manager sends MSG_DEAL_MY_WALLET_SUCCESS through handleMessage, updateWalletUI copies the lists
 * from the manager on the UI thread and shows either the wallet list or the request-a-deal layout.
 * Each row carries its deal or coupon as its view tag, and onItemClick reads that tag to open the
 * detail screen.
 */
package com.syleren.activity.deal;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponUser;
import com.syleren.data.deal.CouponItem;
import com.syleren.data.deal.LptDeal;
import com.syleren.extension.LptCountdownTextView;
import com.syleren.extension.LptImageView;
import com.syleren.extension.SectionedListAdapter;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.service.CoreServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own list-click, service and scroll listener, so the list view and the deal manager
 * call the methods below rather than other code.
 */
public class DealWalletActivity extends ListActivity implements AdapterView.OnItemClickListener, ILptServiceListener, AbsListView.OnScrollListener {

    /**
     * Backing lists that the two inner adapters read on every getCount and getView. updateWalletUI
     * replaces them with the manager's lists, and notifying the sectioned adapter afterwards makes
     * the list read them again.
     */
    protected ArrayList<LptDeal> mMyDealInProgress = new ArrayList<LptDeal>();
    protected ArrayList<CouponItem> mMyCoupons = new ArrayList<CouponItem>();

    /**
     * Loaded from string resources in setupListAdapter; they label both the in-list section
     * headers and the fixed header.
     */
    protected String mDealListCaption;
    protected String mCouponListCaption;
    protected BaseAdapter mDealListAdapter;
    protected BaseAdapter mCouponListAdapter;

    private static final int MENU_ID_REFRESH     = 2;
    private static final int MENU_ID_PAYMENT_MGT = 3;
    
    protected long mMyCurrency;

    LayoutInflater mInflator;
    ListView mMainList;
    View mRequestDealLayout;
    View mWalletLayout;
    BaseAdapter dealListAdapter;
    LptDealDataManager mDealManager;
    SimpleDateFormat mDateFormat;
    View mFixedHeaderViewLayout;
    TextView mFixedHeaderView;
    protected ChomponManager mChomponManager;
    protected ChomponUser mChomponUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_deal_wallet);
        mFixedHeaderViewLayout = findViewById(R.id.fixed_header_layout);
        mFixedHeaderView =(TextView) findViewById(R.id.fixed_header);
        mDateFormat = new SimpleDateFormat("MM/dd/yyyy");

        mDealManager = CoreServices.getDealManager(); 
        // handleMessage receives the manager's callbacks from here on, and onDestroy removes this
        // registration.
        mDealManager.addListener(this);
        mRequestDealLayout = findViewById(R.id.request_a_deal_layout);
        mWalletLayout = findViewById(R.id.wallet_list_layout);
        mMainList = getListView();
        mInflator = LayoutInflater.from(this);
        // setDivider resets the divider height from the drawable, so the height is set afterwards;
        // with no drawable the 3 pixels act as a blank gap between rows.
        mMainList.setDivider(null);
        mMainList.setDividerHeight(3);
        // Needs mMainList and mInflator assigned above, because the adapters inflate their rows
        // with mInflator.
        setupListAdapter();
        mMainList.setOnScrollListener(this);
        
        mChomponManager = ChomponManager.getInstance();
        // mChomponUser must be set here, because onResume reads its user id.
        mChomponUser = mChomponManager.getChomponUser();
        
    }
    
    

    @Override
    protected void onResume() {
        super.onResume();
        // Both layouts stay hidden behind the spinner until the wallet reply arrives;
        // updateWalletUI then picks one layout and hides the spinner.
        mDealManager.getMyWallet(mChomponUser.getUserId(), true);
        mRequestDealLayout.setVisibility(View.GONE);
        mWalletLayout.setVisibility(View.GONE);
        showSpinner(true);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with addListener in onCreate, so the manager stops calling back into
        // a destroyed activity. The null check covers an onCreate that stopped before the manager
        // was assigned.
        if(mDealManager != null) {
            mDealManager.removeListener(this);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startFlurrySession(this);
        // Rebinds the visible rows from the current lists each time the activity becomes visible.
        mSectionedListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }
    
    private void showSpinner(boolean show) {
        findViewById(R.id.loading_progress).setVisibility(show ? View.VISIBLE : View.GONE);
        // Also forwards to the parent activity when it implements ILoadingNotifiable, so a hosting
        // screen can mirror the loading state.
        if (getParent() instanceof ILoadingNotifiable) {
            ((ILoadingNotifiable)getParent()).showSpinner(show);
        }
    }
    
    public void updateWalletUI() {
        // View changes must happen on the UI thread, whatever thread the manager's message arrives
        // on. The list fields are also replaced there, so the adapters never see them change in
        // the middle of a draw.
        this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // An invalid user always gets the request-a-deal layout, and in that case the
                // lists are not refreshed from the manager.
                if(mChomponUser.isValidChomponUser()) {
                    mMyDealInProgress = mDealManager.getMyDealsInProgress();
                    mMyCoupons = mDealManager.getMyCoupons();
                    mMyCurrency = mDealManager.getMyLooptCurrency();
                    // The wallet list is shown only when at least one deal or coupon exists; when
                    // both lists are empty, the request-a-deal layout takes its place.
                    if(mMyCoupons.size()==0 && mMyDealInProgress.size()==0) {
                        mWalletLayout.setVisibility(View.GONE);
                        mRequestDealLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        mWalletLayout.setVisibility(View.VISIBLE);
                        mRequestDealLayout.setVisibility(View.GONE);
                        mSectionedListAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    mWalletLayout.setVisibility(View.GONE);
                    mRequestDealLayout.setVisibility(View.VISIBLE);
                }
                // The balance label and the spinner are updated on every path, whether the user is
                // valid or not.
                final TextView looptCurrency = (TextView) findViewById(R.id.loopt_currency);
                looptCurrency.setText("$" + mDealManager.getMyLooptCurrency());
                showSpinner(false);
            }
        });
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getView sets this tag. A row whose tag is neither type, such as a section header
        // (getHeaderView sets no tag), opens nothing.
        final Object tag = view.getTag();
        if (tag instanceof LptDeal) {
            FlurryManager.traceEvent("Deal_Detail_Click", FlurryManager.getMapTuple("Calling_From", "Deal_Nearby"));
            final Intent intent = new Intent("android.intent.action.loopt.deal.detail");
            intent.putExtra("lpt_deal", (LptDeal)tag);
            // With CLEAR_TOP, an existing detail activity in the task is brought forward and the
            // activities above it are closed, instead of another copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (tag instanceof CouponItem)  {
            FlurryManager.traceEvent("Deal_Wallet_Coupon_Click");
            final Intent intent = new Intent("android.intent.action.loopt.deal.coupon.detail");
            intent.putExtra("lpt_coupon", (CouponItem)tag);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    
    /**
     * Takes a View so it can serve as a click handler. It only broadcasts on the service delegator
     * and leaves the reaction to whatever listens.
     */
    public void onClickMakeADeal(View v) {
        FlurryManager.traceEvent("Make_A_Deal_Click", FlurryManager.getMapTuple("Calling_From", "Deal_Nearby"));
        CoreServices.getServiceDelegator().broadcast(ServiceRegistry.SERVICE_BROADCAST, 1, null);
    }
    

    @Override
    public Object handleMessage(int serviceId, int messageId, Object payload) {
        // Only the wallet-success message from the deal manager is acted on; any other service or
        // message falls through, and null is returned.
        switch (serviceId) {
        case ServiceRegistry.SERVICE_DEAL_MANAGER:
            switch (messageId) {
                case LptDealDataManager.MSG_DEAL_MY_WALLET_SUCCESS:
                    updateWalletUI();
                    break;
            }
            break;
        }
        return null;
    }
    

    /**
     * Positions here count from the start of this section. getItem returns the position itself, so
     * the deal is reached through the row's tag instead.
     */
    class DealListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMyDealInProgress.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row still shows the previous deal, so each state branch below sets the
            // visibility, text and color it relies on.
            if (null == convertView) {
                convertView = mInflator.inflate(R.layout.item_deal_list_row_layout, null);
            }

            LptDeal deal = mMyDealInProgress.get(position);
            ImageView extraSaveView = (ImageView) convertView.findViewById(R.id.extra_discount_icon);
            LptCountdownTextView dealStateView = (LptCountdownTextView) convertView.findViewById(R.id.deal_state);
            LptCountdownTextView timerView = (LptCountdownTextView) convertView.findViewById(R.id.remaining_time);
            timerView.setTipListener(dealStateView);
            timerView.setMillisUntilFinished(deal.getExpireTime());
            TextView dealInfoView = (TextView) convertView.findViewById(R.id.coupon_info);
            dealInfoView.setText(deal.getName());
            TextView poiNameView = (TextView) convertView.findViewById(R.id.poi_name);
            poiNameView.setText(deal.getPoiName());
            LptImageView deal_thumbnail = (LptImageView) convertView.findViewById(R.id.deal_thumbnail);
            // With no thumbnail URL the row's image is cleared.
            if(deal.getThumbnailUrl()!=null && deal.getThumbnailUrl().length()>0)
                deal_thumbnail.loadGenericImage(deal.getThumbnailUrl());
            else
                deal_thumbnail.setImageDrawable(null);

            // State 2 gets the green label and timer, state 1 the orange ones, and state 3 a black
            // label with the timer hidden.
            int dealState = deal.getDealState();
            if(dealState == 2) {
                extraSaveView.setVisibility(View.INVISIBLE);
                dealStateView.setText(R.string.deal_on_label);
                dealStateView.setTextColor(getResources().getInteger(R.color.deal_green));
                timerView.setVisibility(View.VISIBLE);
                timerView.setBackgroundResource(R.drawable.ic_deal_info_green_timer_bg);
                // -1 means no purchase limit
                if(deal.getMaxAvailable() != -1 && deal.getBuyCount() >= deal.getMaxAvailable() && deal.getMaxAvailable() != 0) {
                    // The badge appears only when a positive limit is reached. For example, with a
                    // maximum of 50 and 50 bought the sold-out badge shows, while a maximum of 0
                    // never shows it.
                    extraSaveView.setVisibility(View.VISIBLE);
                    extraSaveView.setImageResource(R.drawable.ic_deal_soldout_badge);
                }
            }
            else if (dealState == 1) {
                extraSaveView.setVisibility(View.INVISIBLE);
                dealStateView.setText(R.string.deal_in_progress_label);
                dealStateView.setTextColor(getResources().getInteger(R.color.deal_orange));
                timerView.setVisibility(View.VISIBLE);
                timerView.setBackgroundResource(R.drawable.ic_deal_info_orange_timer_bg);
            }
            else if (dealState == 3) {
                extraSaveView.setVisibility(View.INVISIBLE);
                dealStateView.setText(R.string.deal_expired_label);
                dealStateView.setTextColor(getResources().getInteger(R.color.solid_black));
                timerView.setVisibility(View.INVISIBLE);
            }
            // onItemClick reads this tag to open the deal without looking it up by position.
            convertView.setTag(deal);

            return convertView;
        }
    }

    /**
     * Built like DealListAdapter, but its timer view shows a fixed expiry date instead of a
     * countdown.
     */
    class CouponListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMyCoupons.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = mInflator.inflate(R.layout.item_coupon_list_row_layout, null);
            }

            CouponItem coupon = mMyCoupons.get(position);
            LptCountdownTextView timerView = (LptCountdownTextView) convertView.findViewById(R.id.remaining_time);
            // The expiry is formatted through mDateFormat as a two-digit month and day and a
            // four-digit year, and set as plain text.
            Date expireDate= new Date();
            expireDate.setTime(coupon.getExpireTime());
            timerView.setText(mDateFormat.format(expireDate));
            TextView dealStateView = (TextView) convertView.findViewById(R.id.deal_state);
            LptImageView couponThumbnail = (LptImageView) convertView.findViewById(R.id.deal_thumbnail);
            if(coupon.getImageUrl()!=null && coupon.getImageUrl().length()>0)
                couponThumbnail.loadGenericImage(coupon.getImageUrl());
            else
                couponThumbnail.setImageDrawable(null);
            TextView couponTitleView = (TextView) convertView.findViewById(R.id.coupon_info);
            couponTitleView.setText(coupon.getName());
            TextView couponDescView = (TextView) convertView.findViewById(R.id.coupon_desc);
            couponDescView.setText(coupon.getVoucherDesc());
            // The raw status text remains only for states other than 0 to 3; each of those four
            // states overwrites it below.
            dealStateView.setText(coupon.getStatus());
            int couponState = coupon.getCouponState();
            if(couponState == 0){
                dealStateView.setText(getString(R.string.coupon_used_by));
                dealStateView.setTextColor(getResources().getInteger(R.color.deal_green));
                timerView.setVisibility(View.VISIBLE);
                timerView.setBackgroundResource(R.drawable.ic_deal_info_green_timer_bg);
            }
            else if (couponState == 2){
                dealStateView.setText(R.string.coupon_tipping);
                dealStateView.setTextColor(getResources().getInteger(R.color.deal_orange));
                timerView.setVisibility(View.INVISIBLE);
            }
            else if (couponState == 1) {
                // State 1 puts the redeem date into the coupon_used string and removes the timer
                // from the layout with GONE, while states 2 and 3 keep its space with INVISIBLE.
                Date redeemDate = new Date();
                redeemDate.setTime(coupon.getRedeemTime());
                dealStateView.setText(getString(R.string.coupon_used, mDateFormat.format(redeemDate)));
                dealStateView.setTextColor(getResources().getInteger(R.color.solid_black));
                timerView.setVisibility(View.GONE);
            }
            else if (couponState == 3) {
                dealStateView.setText(R.string.coupon_cancel);
                dealStateView.setTextColor(getResources().getInteger(R.color.solid_black));
                timerView.setVisibility(View.INVISIBLE);
            }
            // onItemClick reads this tag to open the coupon detail screen.
            convertView.setTag(coupon);

            return convertView;
        }
    }

    /**
     * The order of the addSection calls puts deals above coupons. The sectioned adapter becomes
     * the list's only adapter, so click and scroll positions use its combined numbering.
     */
    private void setupListAdapter() {
        mDealListCaption = getString(R.string.my_deal_list_title);
        mCouponListCaption = getString(R.string.my_coupon_list_title);
        mDealListAdapter = new DealListAdapter();
        mCouponListAdapter = new CouponListAdapter();
        
        mSectionedListAdapter.addSection(mDealListCaption, mDealListAdapter);
        mSectionedListAdapter.addSection(mCouponListCaption, mCouponListAdapter);

        mMainList.setAdapter(mSectionedListAdapter);
        mMainList.setOnItemClickListener(this);
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // At position 0 the fixed header is hidden. Further down, it shows the caption of the
        // section that holds the first visible position, and a null section leaves the header as
        // it was.
        if (firstVisibleItem <= 0) {
            mFixedHeaderViewLayout.setVisibility(View.GONE);
        } else {
            SectionedListAdapter.Section section = mSectionedListAdapter.getSection(firstVisibleItem);
            if (section != null) {
                mFixedHeaderView.setText(section.caption);
                mFixedHeaderViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ignore
    }    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is prepared before each display, so findItem keeps the same item from being
        // added twice.
        MenuItem item = menu.findItem(MENU_ID_REFRESH);
        if (item == null) {
            item = menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE, R.string.menu_journal_refresh)
                       .setIcon(R.drawable.ic_all_menu_refresh);
        }
        item = menu.findItem(MENU_ID_PAYMENT_MGT);
        if (item == null && mChomponUser.isValidChomponUser()) {                //hide it for anonymous user
            item = menu.add(Menu.NONE, MENU_ID_PAYMENT_MGT, Menu.NONE, R.string.payment_management)
                       .setIcon(R.drawable.ic_all_payment_mgt);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ID_REFRESH:
            // Repeats the reload sequence of onResume: request the wallet, hide both layouts and
            // wait on the spinner.
            mDealManager.getMyWallet(mChomponUser.getUserId(), true);
            mRequestDealLayout.setVisibility(View.GONE);
            mWalletLayout.setVisibility(View.GONE);
            showSpinner(true);
            return true;
        case MENU_ID_PAYMENT_MGT:
            // After the card list starts, control leaves the switch and the superclass result is
            // returned.
            FlurryManager.traceEvent("Deal_Checkout_Credit_Card_List_Click");
            final Intent intentCreditCardList = new Intent("android.intent.action.loopt.deal.creditcards");
            intentCreditCardList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentCreditCardList);
        }
        return super.onOptionsItemSelected(item);
    }    

    /**
     * Created when the activity object is constructed, so it exists before onCreate calls
     * setupListAdapter and before onStart notifies it. It only supplies header views and leaves
     * section lookup to SectionedListAdapter.
     */
    SectionedListAdapter mSectionedListAdapter = new SectionedListAdapter() {
        
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            // A recycled header view is reused, and only its caption text is replaced.
            if (convertView == null) {
                convertView = (View)getLayoutInflater().inflate(R.layout.item_common_list_header, null);
            }
            TextView fixHeader =(TextView)convertView.findViewById(R.id.list_header_title);
            fixHeader.setText(caption);
            return convertView;
        }
    };

}
