package com.syleren.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.syleren.R;
import com.syleren.activity.main.RootActivity;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.SetC2DMRegistrationIdPacket;

/**
 * This receiver handles C2DM registration errors and message delivery.
 *  
 */
public class LptC2DMReceiver extends C2DMBaseReceiver {

    /**
     * Receives push messages from the C2DM framework and turns each one into a status-bar
     * notification.
     */
    static final String TAG = LptC2DMReceiver.class.getSimpleName();
     
    public class Config {    	
        /**
         * The registration sender must match the account the server uses to push messages; both
         * register calls use this value.
         */
        public static final String C2DM_SENDER 	= "c2dm-sender@mail.example";
        public static final String C2DM_MESSAGE_EXTRA 	= "message";
        public static final String C2DM_TYPE_EXTRA 	= "type";
        public static final String C2DM_WEBID_EXTRA 	= "id";
    }
    
    public LptC2DMReceiver() {
        super(Config.C2DM_SENDER);
    }

     
    @Override
    public void onError(Context context, String errorId) {
        // Shows the raw error ID from the framework directly to the user.
        Toast.makeText(context, "Messaging registration error: " + errorId, Toast.LENGTH_LONG).show();
    }

    
	@Override
	protected void onMessage(Context context, Intent intent) {
		//extract info from intent and generate a Status Bar notification
		showNotification(context, intent.getExtras());
	}
	
	public static void refreshAppC2DMRegistrationState(Context context, boolean resetRegistration) {
		String registration_id = C2DMessaging.getRegistrationId(context);
		
		// Registration is needed when no ID is stored. This assumes getRegistrationId never
		// returns null, otherwise equals throws.
		boolean registered = (!registration_id.equals("")) ? true : false;
		if (!registered || resetRegistration) {
			Log.i(TAG, "Registering PNS....forced="+resetRegistration);			
			C2DMessaging.register(context, Config.C2DM_SENDER);								
		}else{
			Log.i(TAG, "User has registerred PNS");
		}
	}
	
 
    /**
     * One fixed ID, so each new push replaces the notification already shown rather than adding
     * another.
     */
    private static final int LOOPT_PNS_NOTIFICATION_ID = 9876580;
    private NotificationManager mNotificationManager;
    
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    protected void showNotification(Context context, Bundle extras)
    {    	
        if (null == mNotificationManager) {
        	mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        // Any extra can be missing and come back null. The message then prints as "null" in the
        // log and is shown empty.
        String message = extras.getString(Config.C2DM_MESSAGE_EXTRA);
        String webId = extras.getString(Config.C2DM_WEBID_EXTRA);
        String type = extras.getString(Config.C2DM_TYPE_EXTRA);
        
        Log.i(TAG, "#######PNS Message = "+message+"|WEBID="+webId+"|TYPE="+type);
        
        CharSequence title = getText(R.string.loopt_service_notifcation_title);
        	        
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.ic_loopt_notification,message,
                System.currentTimeMillis());
        
        //Default to always play sound and vibrate
        notification.defaults |= (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // The notification is removed once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(this, RootActivity.class);
        
        notificationIntent.putExtra("pns_type", type);
        notificationIntent.putExtra("pns_message", message);
        notificationIntent.putExtra("pns_web_id", webId);
        
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and overwrites its
        // extras, so an older notification opens with the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, title,message, contentIntent);
        mNotificationManager.notify(LOOPT_PNS_NOTIFICATION_ID, notification);
    }
    
    @Override
    public void networkEvent(final int type, NetworkPacket packet) {
    	super.networkEvent(type, packet);
    	if (packet instanceof SetC2DMRegistrationIdPacket) {
    		SetC2DMRegistrationIdPacket dataPacket = (SetC2DMRegistrationIdPacket)packet;
    		// The reply to the registration ID that C2DMBaseReceiver sent: type 0 means the ID
    		// reached the server; any other value is logged as a failure.
    		if (type == 0) {
    			LoggerFactory.getLogger().print(ILogger.PUSH_NOTIFICATION, TAG, "C2DM registration ID has been sent to Loopt ID="+dataPacket.registrationId, ILogger.INFORMATION);
    		}else{
    			LoggerFactory.getLogger().print(ILogger.PUSH_NOTIFICATION, TAG, "Failed to Send C2DM registration ID to Loopt Server", ILogger.INFORMATION);
    		}
    	}
		
	}
    
    
    
    

}
