/*
 * Logs the user out by clearing the saved FBSession at once and calling the SDK logout
 * asynchronously. When logout completes, it reports success as FB_SERVICE_LOGOUT and clears the
 * saved session again.
 */
package com.facebook.handlers;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.data.FBSession;
import com.facebook.data.LptFBAyncRequestListener;

public class FBLogoutHandler extends FBHandler{
	public void execute(Facebook fb, Activity ownerActivity, String graphPath, Bundle parameters){
		this.activity = ownerActivity;
		this.mFacebook = fb;
		
		// Cleared before the async logout, so the saved session is gone even if logout never
		// completes.
		FBSession.clearSavedSession(getActivity());
		
		AsyncFacebookRunner mRunner = new AsyncFacebookRunner(fb);
		mRunner.logout(getActivity(), new LptFBAyncRequestListener(){
			@Override
			public void onComplete(String response){
				notifyListener(IFBListener.FB_STATUS_SUCCESS, "Logout Successfully!");
				// Cleared again after the listener is notified, using the stored activity field.
				FBSession.clearSavedSession(FBLogoutHandler.this.activity);
			}
			
			@Override
			protected void notifyListener(int statusCode, String message){
				if(getFBListener() != null)
					getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_LOGOUT, statusCode, message, null);
			}
		});
	}
}
