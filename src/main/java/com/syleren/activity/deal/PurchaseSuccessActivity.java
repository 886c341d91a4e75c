/*
 * Confirms a finished deal purchase and lets the user share the deal by Facebook, Twitter, e-mail
 * or SMS. The deal comes from the lpt_deal extra, and the Facebook and setting-data listeners are
 * added in onCreate and removed in onDestroy. Facebook sharing runs login, then a permission
 * request, then the share screen, with onFacebookStatus driving each step. Twitter first opens a
 * link screen if the account isn't linked, and the share starts once the link setting reports back
 * through handleMessage. SMS fetches share text over the network and hands it to the platform's
 * text sender, while Back and Done both jump to the deal tab and finish.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FBHandler;
import com.facebook.handlers.FBPermissionManager;
import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.R;
import com.syleren.activity.settings.LinkupActivity;
import com.syleren.data.deal.LptDeal;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.deals.GetShareTextPacket;
import com.syleren.service.CoreServices;

import java.io.Serializable;

public class PurchaseSuccessActivity extends Activity implements ILptServiceListener, ILptNetworkListener, IFBListener {
	
    /**
     * Shared Facebook manager from core services; every listener added to it must be removed in
     * onDestroy.
     */
    private FacebookManager mFacebookManager;
	private LptDeal mDeal;
	/**
	 * Marks the Twitter link screen's result; any other request code is forwarded to Facebook
	 * authorization.
	 */
	private static final int LINK_REQUEST_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deal_purchase_success);
		
		populateGlobalTitleBar();
        
    	mFacebookManager = CoreServices.getCoreService().getFacebookManager();
    	mFacebookManager.addFBListener(this);
		
		Serializable obj = getIntent().getSerializableExtra("lpt_deal");
		if (obj instanceof LptDeal) {
			mDeal = (LptDeal) obj;
		}
		
		// Registered so that the Twitter link setting's reply reaches handleMessage.
		CoreServices.getSettingDataManager().addSettingDataListener(this);
		
		// state 1 is a deal still in progress
		if (mDeal != null && mDeal.getDealState() == 1) {
			((TextView) findViewById(R.id.purchase_success_message)).setText(
                    R.string.signup_success_message);
		}
	}
	
    private void populateGlobalTitleBar() {
        final View globalBar = findViewById(R.id.loopt_global_bar);
        final TextView screenTitle= (TextView) findViewById(R.id.screen_title);
        screenTitle.setText(R.string.title_purchase_success);

        final View mainMenu = globalBar.findViewById(R.id.main_menu);

        mainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });  
    }
    
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (mFacebookManager != null) {
	        mFacebookManager.removeFBListener(this);     	
	    }
	    CoreServices.getSettingDataManager().removeSettingDataListener(this);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	super.onKeyDown(keyCode, event);
    	// Only the first back-key event is handled here. Repeats from holding the key, and every
    	// other key, return false after the default handling has already run.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		finishAndForward();
    		return true;
    	}    		
    	return false;
    }

	
	public void onDoneClick(View view) {
	    finishAndForward();
	}
	
	
	/**
	 * The deal tab is started with tab 0 focused, then this screen finishes so that back can't
	 * return to it.
	 */
	private void finishAndForward() {
    	Intent intent = new Intent("android.intent.action.loopt.deal.tab");
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("tab_to_focus", 0);
    	startActivity(intent);
    	finish();		
		
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == LINK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A successful link re-reads the link setting with this activity as listener; the
                // reply lands in handleMessage, which starts the Twitter share.
                CoreServices.getSettingDataManager().getLooptLinkSetting(this, true);
            } else {
                Toast toast = Toast.makeText(this, R.string.network_coverage, Toast.LENGTH_LONG);
                toast.show();
               
            }
        } else {
        	// Any other request code is treated as Facebook's login result; passing it on lets the
        	// login started in onFacebookShareClick complete.
        	mFacebookManager.getFacebook().authorizeCallback(requestCode, resultCode, intent);
        }
    }	
    
	public void onFacebookShareClick(View v) {
		FlurryManager.traceEvent("Deal_Facebook_Share_Button",FlurryManager.getMapTuple("Calling_From","Deal_Purchase_Success"));
        // Without a valid session this only logs in; the share then starts from onFacebookStatus
        // once login and permissions succeed.
        if (!mFacebookManager.isFacebookSessionValid(this)) {
        	mFacebookManager.login(this);
        } else  {
        	// 1: Facebook share
        	startDealShareActivity(1);
        }		
	}
	
	public void onTwitterShareClick(View v) {
		FlurryManager.traceEvent("Deal_Twitter_Share_Button",FlurryManager.getMapTuple("Calling_From","Deal_Purchase_Success"));
        if (CoreServices.getSettingDataManager().isTwitterLinkEnabled()) {
        	// 2: Twitter share
        	startDealShareActivity(2);
        } else {
            // Without a linked Twitter account the link screen opens first, and its result comes
            // back under LINK_REQUEST_CODE.
            final Intent intent = new Intent("android.intent.action.loopt.linkupactivity");
            intent.putExtra("loopt_linkup_type", new Byte(LinkupActivity.TYPE_TWITTER));
            startActivityForResult(intent, LINK_REQUEST_CODE);
	
        }
	}
	
	public void onEmailShareClick(View v) {
		FlurryManager.traceEvent("Deal_Email_Share_Button",FlurryManager.getMapTuple("Calling_From","Deal_Purchase_Success"));
		// 3: e-mail share
		startDealShareActivity(3);
	}
	
	public void onSMSShareClick(View v) {
		FlurryManager.traceEvent("Deal_SMS_Share_Button",FlurryManager.getMapTuple("Calling_From","Deal_Purchase_Success"));
		// Asks the server for this deal's share text; the reply arrives in networkEvent, which
		// also hides the spinner.
		GetShareTextPacket request = new GetShareTextPacket(mDeal.getChompOnID(), mDeal.getId());
		CoreServices.getNetworkProvider().executeRequestAsync(request, this);
		showSpinner(true);
	}
	
	/**
	 * All share channels open the same screen, and the option number picks the channel; this class
	 * uses 1, 2 and 3.
	 */
	private void startDealShareActivity(int shareOption) {
		Intent intent = new Intent("android.intent.action.loopt.deal.share");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("lpt_deal", mDeal);
		intent.putExtra("lpt_deal_share_option", shareOption);
		startActivity(intent);	
	}
	

	@Override
	public void onFacebookStatus(int requestType, int resultCode,
			String errorMessage, Object data) {
		// 0: login request, 9: permission request
		switch (requestType) {
		case 0:
			// After a successful login the permission dialog is requested next, and its outcome
			// returns to this method under the second case.
			if (resultCode == 0) {
				invokeCheckinPermission();
			} else {
				errorMessage = getResources().getString(R.string.facebook_login_failed);
				toastStatus(errorMessage);
			}
			break;
        case 9:
            if (resultCode == 5) {
            	//launch share
            	startDealShareActivity(1);
            } else {
            	errorMessage = getResources().getString(R.string.facebook_permission_deny);
				toastStatus(errorMessage);
            }
            break;

		default:
		}
	}
	private void invokeCheckinPermission() {
		FBPermissionManager.invokePermisionDialog(this,
				mFacebookManager.getFacebook(), this,
				FBHandler.getLooptApplicationID(), new int[] {
						4,
						3 });		
	}
	/**
	 * Posted to the UI thread because Facebook and network callbacks may come from other threads.
	 */
	private void toastStatus(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(PurchaseSuccessActivity.this, errorMessage,
                		Toast.LENGTH_LONG);
                toast.show();
            }
        });
	}
	
	// call back for twitter registration
	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {
		if (serviceID == 20
				&& messageID == 5) {
			
			// The link setting is checked again so the share only starts when linking has really
			// taken effect.
			if (CoreServices.getSettingDataManager().isTwitterLinkEnabled()) {
				startDealShareActivity(2);				
			}

		}
		return null;
	}
	
	@Override
    public void networkEvent(int event, NetworkPacket packet) {
        if (packet instanceof GetShareTextPacket) {
        	// On success the fetched text goes to the platform's text sender; any other event
        	// shows a coverage toast.
        	if (event == 0) {
        		GetShareTextPacket response = (GetShareTextPacket) packet;
        		String textBody = response.textMessage;
                CoreServices.getPlatformInvoker().text(0L, textBody);
				   
        	} else {
        		String errorMessage = getResources().getString(R.string.network_coverage);
        		toastStatus(errorMessage);
        	}
			// The spinner is hidden for every share-text reply, whether it succeeded or not.
			showSpinner(false);
        }
    }
	
    /**
     * Toggles the loading view on the UI thread, so network callbacks can call it directly.
     */
    public void showSpinner(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
	
}
