/*
 * Runs the checkout screen for one deal passed in the Intent. It computes the subtotal, redeemable
 * credit and remaining balance from the deal price, the chosen quantity and the ChomponUser's
 * credit, and sends a BuyDealPacket when the user confirms. onCreate registers with ChomponManager
 * and requests credit and credit cards; their replies arrive in handleMessage, which hides the
 * spinner and reruns updateCheckoutUI, the one place that refreshes the labels and enables the
 * confirm button. Quantity and payment choices come back through onActivityResult from separate
 * activities. The purchase reply arrives in networkEvent, which either opens the finish screen or
 * shows an error dialog from onCreateDialog or showCustomDialog.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponUser;
import com.syleren.data.deal.CreditCard;
import com.syleren.data.deal.LptDeal;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.deals.BuyDealPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckoutActivity extends Activity implements ILptServiceListener, ILptNetworkListener {
    
    /**
     * Request codes that tell onActivityResult whether a result came from the quantity picker or
     * from the credit-card list.
     */
    protected static final int QUANTITY_REQUEST_CODE = 10;
    
    protected static final int PAYMENT_REQUEST_CODE = 789;
    
    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_PURCHASE_LOADING = 0;
    
    private static final int DIALOG_PURCHASE_ERROR = 1;
    
    private static final int DIALOG_NETWORK_ERROR = 2;
    
    /**
     * Created for DIALOG_PURCHASE_LOADING in onCreateDialog and dismissed before any purchase
     * error dialog is shown.
     */
    private ProgressDialog mProgressDialog;
    
    protected ChomponUser mChompUser;
    
    protected LptDeal mDeal;
    
    /**
     * Unit price times quantity as last computed by updateCheckoutUI, before any credit is
     * subtracted.
     */
    protected double mTotalChargableBalance;
    
    protected TextView mDealName;
    
    protected TextView mPlaceName;
    
    protected TextView mUnitPrice;
    
    protected TextView mSubTotal;
    
    protected TextView mRedeemableLooptCurrency;
    
    protected TextView mCurrenyBalance;
    
    protected TextView mTotalBalance;
    
    protected TextView mTotalLooptCurrency;
    
    protected TextView mPaymentMethod;
    
    protected TextView mQuantity;
    
    protected TextView mYouPay;
    
    protected Button mConfirmBtn;
    
    /**
     * Re-read from mChompUser on each updateCheckoutUI; the confirm button is enabled only while
     * it is non-null.
     */
    protected CreditCard mDefaultCreditCard;
    
    /**
     * Starts at 1 and is set from the quantity picker as the chosen index plus one; it feeds both
     * the display and the purchase amount.
     */
    protected int mPurchaseQuantity = 1;
    
    protected ChomponManager mChomponManager;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_deal_checkout);
        populateGlobalTitleBar();

        mDealName = (TextView) findViewById(R.id.deal_name);
        mPlaceName = (TextView) findViewById(R.id.place_name);
        mQuantity = (TextView) findViewById(R.id.purchase_quantity);
        mUnitPrice = (TextView) findViewById(R.id.unit_price);
        mSubTotal = (TextView) findViewById(R.id.sub_total);
        mRedeemableLooptCurrency = (TextView) findViewById(R.id.loopt_currency);
        mCurrenyBalance = (TextView) findViewById(R.id.currency_balance);
        mTotalBalance = (TextView) findViewById(R.id.total_balance);
        mTotalLooptCurrency = (TextView) findViewById(R.id.total_loopt_currency);
        mPaymentMethod = (TextView) findViewById(R.id.credit_card);
        mYouPay = (TextView) findViewById(R.id.av_txt_you_pay);
        mConfirmBtn = (Button) findViewById(R.id.confirm_button);

        // A missing or non-LptDeal extra leaves mDeal null, and updateCheckoutUI then skips every
        // deal field.
        Serializable obj = getIntent().getSerializableExtra("lpt_deal");
        if (obj instanceof LptDeal) {
            mDeal = (LptDeal) obj;
        }

        mChomponManager = ChomponManager.getInstance();
        // Registered before the credit and card requests so their replies reach handleMessage;
        // onDestroy removes it.
        mChomponManager.addListener(this);
        mChompUser = mChomponManager.getChomponUser();
        mChomponManager.getChomponCredit();

        // Fills the screen from the user data available now; it runs again when the credit and
        // card replies arrive.
        updateCheckoutUI();

        mChomponManager.getChomponCreditCards(true);

        // Confirm starts disabled with the spinner shown while the card list loads;
        // updateCheckoutUI, rerun from onResume and handleMessage, decides when it is enabled.
        mConfirmBtn.setEnabled(false);
        showSpinner(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the screen when it returns to the foreground, for example after the card list
        // closes.
        updateCheckoutUI();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChomponManager != null) {
            mChomponManager.removeListener(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startFlurrySession(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }

    private void populateGlobalTitleBar() {
        View topBar = findViewById(R.id.loopt_global_bar);
        TextView screenTitle = (TextView) findViewById(R.id.screen_title);

        screenTitle.setText(R.string.title_checkout);

        View mainMenu = topBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryManager.traceEvent("Global_Main_Menu_Button",
                        FlurryManager.getMapTuple("Calling_From",
                                "Deal_Checkout"));
                Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    private void updateCheckoutUI() {
        mDefaultCreditCard = mChompUser.getDefaultCreditCard();
        // Shows the raw credit value, while the amount redeemed below uses only its whole-number
        // part.
        mTotalLooptCurrency.setText("$" + mChompUser.getCredit());

        if (mDefaultCreditCard != null) {
            mPaymentMethod.setText("Payment method:\n" + mDefaultCreditCard.getFormatedCardNumber());
        } else {
            mPaymentMethod.setText(R.string.payment_method_prompt);
        }

        if (mDeal != null) {
            mDealName.setText(mDeal.getName());
            mPlaceName.setText(mDeal.getPoiName());
            mQuantity.setText(String.valueOf(mPurchaseQuantity));
            mUnitPrice.setText("$" + String.valueOf(mDeal.getNewPrice()));

            // Example: price 15, quantity 2 and credit 12.75 give a subtotal of 30, a redemption
            // of 12 (credit cut to int and capped at the subtotal) and a balance of 18; with
            // credit 40 the redemption is capped at 30 and the balance is 0.
            int subBalance = mDeal.getNewPrice() * mPurchaseQuantity;
            int redeemingCurrency = Math.min(subBalance, (int) mChompUser.getCredit());
            int totalBalance = subBalance - redeemingCurrency;

            mSubTotal.setText("$" + String.valueOf(subBalance));
            mRedeemableLooptCurrency.setText(getString(R.string.currency_redeeming,
                    String.valueOf(redeemingCurrency)));
            mCurrenyBalance.setText("$" + String.valueOf(redeemingCurrency));
            mTotalBalance.setText("$" + String.valueOf(totalBalance));
            mTotalChargableBalance = subBalance;
            
            // A per-user cap of 1 or below hides the drop-down icon and disables the quantity row;
            // -1 is excluded because onQuantityClick treats it as no per-user cap.
            if (mDeal.getMaxPerUser() <= 1 && mDeal.getMaxPerUser() != -1) {
                findViewById(R.id.drop_down_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.purchase_quantity_layout).setEnabled(false);
                findViewById(R.id.purchase_quantity_layout).setBackgroundDrawable(null);
            }
            
            // deal state 1: purchase is reserved rather than charged right away
            if (mDeal.getDealState() == 1) {
                mYouPay.setText(R.string.deal_check_out_you_might_pay);
                mConfirmBtn.setText(R.string.btn_reserve_purchase);
                mConfirmBtn.setBackgroundResource(R.drawable.a_button_oval_orange);
            } else {
                mYouPay.setText(R.string.deal_check_out_you_pay);
                mConfirmBtn.setText(R.string.btn_confirm_purchase);
                mConfirmBtn.setBackgroundResource(R.drawable.a_button_oval_green);
            }
        }

        // Runs even when mDeal is null, so the button depends only on the card and user checks.
        if (mDefaultCreditCard != null && mChompUser.isValidChomponUser()) {
            mConfirmBtn.setEnabled(true);
        } else {
            mConfirmBtn.setEnabled(false);
        }
    }

    public void onQuantityClick(View v) {

        if (mDeal != null) {

            ArrayList<String> quantities = new ArrayList<String>();
            // Units left in stock; when getMaxAvailable is -1 this comes out negative.
            int maxNow = mDeal.getMaxAvailable() - (int) mDeal.getBuyCount();
            int maxUserCanBuy;
            
            // With a per-user limit above 1, options run from 1 to the smaller of that limit and
            // the stock left (-1 is no stock limit); if nothing is left, the list is empty.
            if (mDeal.getMaxPerUser() > 1) {
                // Example: a cap of 4 with 100 available and 98 bought leaves maxNow at 2, so the
                // options are 1 and 2; with -1 available the full cap of 4 is offered.
                if (mDeal.getMaxAvailable() != -1 && mDeal.getMaxPerUser() > maxNow) {
                    maxUserCanBuy = maxNow;
                } else {
                    maxUserCanBuy = mDeal.getMaxPerUser();
                }
                for (int i = 1; i <= maxUserCanBuy; i++) {
                    quantities.add(String.valueOf(i));
                }
            } else if (mDeal.getMaxPerUser() == -1) {
                // With no per-user cap the list is limited to 10: 3 left in stock gives 1 to 3,
                // while more than 10 left, or unlimited stock where maxNow is negative (for
                // example -1 - 5 = -6), gives 1 to 10.
                if (maxNow > 10 || maxNow <= 0) {
                    maxUserCanBuy = 10;
                } else {
                    maxUserCanBuy = maxNow;
                }
                for (int i = 1; i <= maxUserCanBuy; i++) {
                    quantities.add(String.valueOf(i));
                }
            }

            // A per-user cap of 1 or below, other than -1, reaches here with an empty list, and
            // the picker is still started.
            FlurryManager.traceEvent("Deal_Checkout_Quantity_Update");
            Intent intent = new Intent("android.intent.action.loopt.dialog");
            intent.putExtra("deal_dialog_title", "Select Quantity:");
            intent.putExtra("deal_dialog_options", quantities);
            // The current quantity is preselected by its zero-based index; onActivityResult adds
            // one to the index that comes back.
            intent.putExtra("deal_dialog_default_option", mPurchaseQuantity - 1);
            startActivityForResult(intent, QUANTITY_REQUEST_CODE);
        }
    }

    public void onPurchaseConfirmClick(View v) {
        FlurryManager.traceEvent("Deal_Checkout_Purchase_Confirm");
        // The loading dialog stays up until networkEvent or handleMessage replaces it with an
        // error dialog or the activity finishes.
        showDialog(DIALOG_PURCHASE_LOADING);
        
        // The amount sent is quantity times unit price, the full subtotal with no credit
        // subtracted, and the deal state is passed as is; the reply comes to networkEvent because
        // this activity is given as the listener.
        BuyDealPacket request = new BuyDealPacket(mDeal.getId(), mDeal.getChompOnID(), mChompUser
                .getUserId(), mPurchaseQuantity, mPurchaseQuantity * mDeal.getNewPrice(), mDeal
                .getDealState(), mDefaultCreditCard.getRid());
        CoreServices.getNetworkProvider().executeRequestAsync(request, this);
    }

    public void onPaymentClick(View v) {
        FlurryManager.traceEvent("Deal_Checkout_Credit_Card_List_Click");
        Intent intent = new Intent("android.intent.action.loopt.deal.creditcards");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The chosen result comes back in onActivityResult under PAYMENT_REQUEST_CODE.
        startActivityForResult(intent, PAYMENT_REQUEST_CODE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
        // Only RESULT_OK is handled; a canceled picker leaves the quantity and card as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PAYMENT_REQUEST_CODE) {
                boolean newCardAdded = data.getBooleanExtra("lpt_deal_new_card_added", false);
                // A new card reloads the card list as onCreate does, with confirm disabled and the
                // spinner shown until handleMessage runs updateCheckoutUI again.
                if (newCardAdded) {
                    mChomponManager.getChomponCreditCards(true);
                    mConfirmBtn.setEnabled(false);
                    showSpinner(true);
                }
            } else if (requestCode == QUANTITY_REQUEST_CODE) {
                if (data != null) {
                    // The picker returns a zero-based index, so index 2 becomes quantity 3; a
                    // missing extra defaults to index 0, which is quantity 1.
                    mPurchaseQuantity = data.getIntExtra("deal_dialog_selected_option", 0) + 1;
                    updateCheckoutUI();
                }
            }
        }
    
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syleren.framework.inf.ILptServiceListener#handleMessage(int, int, java.lang.Object)
     */
    @Override
    public Object handleMessage(int serviceID, int messageID, Object data) {
        // Only messages from service 7 are handled; each messageID group below is traced with its
        // ID.
        if (serviceID == 7) {
            // messageID 5 or 6 is traced under the credit-card event name, then the spinner is
            // hidden and the screen refreshed.
            if (messageID == 5
                    || messageID == 6) {
                
                FlurryManager.traceEvent("Chompon_Get_CreditCards",
                        FlurryManager.getMapTuple(
                                "Chompon_Get_CreditCards",
                                String.valueOf(messageID)));
                
                // showSpinner posts its own change, and updateCheckoutUI is posted here, so both
                // view updates run on the UI thread whichever thread delivers the message.
                showSpinner(false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateCheckoutUI();
                    }
                });
            }
            
            // messageID 3 or 4 is handled the same way but traced under the credit event name.
            if (messageID == 3
                    || messageID == 4) {
                
                FlurryManager.traceEvent("Chompon_Get_Credits",
                        FlurryManager.getMapTuple(
                                "Chompon_Get_Credits",
                                String.valueOf(messageID)));
                
                showSpinner(false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateCheckoutUI();
                    }
                });
            }
            
            if (messageID == 11) {
                FlurryManager.traceEvent("Chompon_Charge_Card",
                        FlurryManager.getMapTuple(
                                "Chompon_Charge_Card",
                                String.valueOf(messageID)));
                
                // Adds the bought quantity to the deal's buy count and writes the deal to the
                // DealManager cache; no view changes here.
                mDeal.setBuyCount(mDeal.getBuyCount() + mPurchaseQuantity);
                CoreServices.getDealManager().updateOrInsertDealInCache(mDeal);
                
            } else if (messageID == 12) {
                FlurryManager.traceEvent("Chompon_Charge_Card",
                        FlurryManager.getMapTuple(
                                "Chompon_Charge_Card",
                                String.valueOf(messageID)));
                // messageID 12 replaces the progress dialog with the generic purchase error, and
                // messageID 0 below with the network error.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressAndShowDialog(DIALOG_PURCHASE_ERROR);
                    }
                });

            } else if (messageID == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressAndShowDialog(DIALOG_NETWORK_ERROR);
                    }
                });
            }
        }
        return null;
    }

    /**
     * Dismisses the loading dialog if it was created, then shows the dialog with the given id,
     * both posted to the UI thread; any exception from either step is caught and dropped.
     */
    public void dismissProgressAndShowDialog(final int dialogToShow) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    showDialog(dialogToShow);
                } catch (Exception e) {
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Android's managed dialogs call this only the first time an id is shown, so the loading
        // message chosen below is fixed at that first creation.
        AlertDialog dialog = null;

        switch (id) {

        case DIALOG_PURCHASE_LOADING:
            mProgressDialog = new ProgressDialog(this);

            // A state-1 deal gets the reserve message, matching the confirm button text set in
            // updateCheckoutUI.
            if (mDeal != null && mDeal.getDealState() == 1) {
                mProgressDialog.setMessage(getResources().getString(R.string.reserve_loading_message));
            } else {
                mProgressDialog.setMessage(getResources().getString(R.string.purchase_loading_message));
            }
            mProgressDialog.setIndeterminate(true);
            // Cancelling only dismisses the spinner; nothing here cancels the request sent in
            // onPurchaseConfirmClick, whose reply is still handled.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface di) {
                    di.dismiss();
                };
            });

            dialog = mProgressDialog;
            break;

        case DIALOG_PURCHASE_ERROR:

            dialog = new AlertDialog.Builder(CheckoutActivity.this).setView(
                    LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white,
                            R.string.purchase_error_message)).setPositiveButton(
                    R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
            break;
            
        case DIALOG_NETWORK_ERROR:

            dialog = new AlertDialog.Builder(CheckoutActivity.this).setView(
                    LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white,
                            R.string.network_error_dialog_message)).setPositiveButton(
                    R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
            break;

        }
        // An id not in the switch returns null.
        return dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.syleren.framework.inf.ILptNetworkListener#networkEvent(int,
     * com.syleren.network.NetworkPacket)
     */
    @Override
    public void networkEvent(int message, NetworkPacket packet) {
        // Only BuyDealPacket replies are handled.
        if (packet instanceof BuyDealPacket) {

            BuyDealPacket response = (BuyDealPacket) packet;

            // Success
            if (message == 0) {

                // On message 0 the flow moves on only for an issued purchase: the result is set to
                // RESULT_OK, this activity finishes and the purchase-finish screen starts with the
                // deal; when issued is false nothing more is done here.
                if (response.issued) {
                    setResult(RESULT_OK);
                    finish();

                    FlurryManager.traceEvent("Deal_Checkout_Purchase_Success");

                    Intent intent = new Intent("android.intent.action.loopt.deal.purchase.finish");
                    intent.putExtra("lpt_deal", mDeal);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } else if (response.responseMessage.length() != 0) {
                final String errMsg = response.responseMessage;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            showCustomDialog(errMsg);
                        } catch (Exception e) {
                        }
                    }
                });               

            } else {
                dismissProgressAndShowDialog(DIALOG_PURCHASE_ERROR);
            }
        }
    }
    
    private void showCustomDialog(String message){
        
        // Built and shown directly rather than through showDialog, so each call makes a new dialog
        // that can carry a different message; null becomes an empty string.
        new AlertDialog.Builder(CheckoutActivity.this).setView(
                LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white,
                        (message == null) ? "" : message)).setPositiveButton(
                R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public void showSpinner(final boolean visible) {
        // Posted to the UI thread so handleMessage can call it from whatever thread delivers
        // messages.
        this.runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
