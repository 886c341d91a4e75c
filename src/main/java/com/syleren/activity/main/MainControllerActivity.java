/*
 * Waits for friend data before opening the main menu. onCreate starts the location service and
 * registers with the service delegator. Each onResume requests friend info and forwards at once if
 * cached data exists or the status is unavailable. Otherwise a friend-data loaded or error message
 * forwards, and any autologin message retries the request. forwardAndFinish removes every listener
 * before starting the main menu and finishing.
 */
package com.syleren.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.syleren.R;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.service.CoreServices;

/**
 * MainControllerActivity starts fetching the friend data before 
 * going on to the main menu.
 */
public class MainControllerActivity extends Activity implements
        ILptServiceListener {

    /**
     * Replaced on every initialization; removeListeners releases whichever proxy is current.
     */
    DataProxy friendDataProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_main_controller);
        CoreServices.getLocationManager().startLocationService();
        CoreServices.getServiceDelegator().addListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        initialization();
    }
    
    private void initialization() {
        friendDataProxy = CoreServices.getFriendDataManager()
                                   .getFriendsInfo(this, true);
        // Both branches forward. When data is still pending, the activity stays open until
        // handleMessage reports a result.
        if (friendDataProxy.isCachedDataAvailible()) {
            forwardAndFinish();
        } else if (friendDataProxy.getStatus() == DataProxy.STATUS_UNAVAILABLE) {
            forwardAndFinish();
        }
    }
    
    private void forwardAndFinish() {
        removeListeners();
        Intent mainMenuIntent = new Intent("android.intent.action.loopt.mainmenu");
        // SINGLE_TOP together with CLEAR_TOP reuses an existing main menu instance and closes what
        // sits above it, instead of stacking a new one.
        mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainMenuIntent);
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also runs here so the listeners are removed even when the activity is destroyed before
        // it forwards.
        removeListeners();
    }

    private void removeListeners() {
        CoreServices.getFriendDataManager().removeFriendDataListener(this);
        CoreServices.getFriendDataManager().removeFriendDataProxy(friendDataProxy);
        CoreServices.getServiceDelegator().removeListener(this);
    }

    @Override
    public Object handleMessage(int serviceID, int messageID, Object data) {
        if (serviceID == ServiceRegistry.SERVICE_DATA_MANAGER) {
            if (messageID == LptFriendDataManager.MSG_FRIEND_DETAILS_LOADED ||
                    messageID == LptFriendDataManager.MSG_FRIEND_DETAIL_ERROR ||
                    messageID == -3) {
                forwardAndFinish();
            }
            
        } else if (serviceID == ServiceRegistry.SERVICE_AUTOLOGIN) {
            // Any message from the autologin service repeats the friend-info request and the cache
            // and status checks.
            initialization();
        }
        return null;  
    }
}
