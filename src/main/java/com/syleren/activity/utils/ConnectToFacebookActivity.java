/*
 * Offers a first-run user three choices: connect Facebook, skip, or go straight to places. Connect
 * starts a login through the shared FacebookManager, which reports back through onFacebookStatus.
 * After a successful login the user's large profile picture is downloaded, JPEG-compressed in
 * handleMessage and uploaded as the profile photo; networkEvent then stores the result and closes
 * the screen. onActivityResult must forward every result to the Facebook SDK so the login can
 * finish. However the screen is left, onDestroy clears the first-run flag and saves it.
 */
package com.syleren.activity.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.data.FBSession;
import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.SetProfilePicturePacket;
import com.syleren.service.CoreServices;

import java.io.ByteArrayOutputStream;

public class ConnectToFacebookActivity extends Activity implements View.OnClickListener, IFBListener,ILptServiceListener, ILptNetworkListener {
	
	private View mConnectNow;
	private View mHomeButton;
	private View mPlacesButton;
	private FacebookManager mFacebookManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_connect_to_facebook);
		
		mConnectNow = findViewById(R.id.get_started_connect_now);
		mConnectNow.setOnClickListener(this);
		
		mHomeButton = findViewById(R.id.get_started_home_button);
		mHomeButton.setOnClickListener(this);
		
		mPlacesButton = findViewById(R.id.get_started_check_in_button);
		mPlacesButton.setOnClickListener(this);
		
		setUpTitleBar();
		
		// The manager is shared through CoreServices, so the listener added here is removed again
		// in onDestroy.
		mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		mFacebookManager.addFBListener(this);
	}

	private void setUpTitleBar() {
		// Find view.
		View titleBar = findViewById(R.id.loopt_global_bar);
		// Hide the main menu button.
		titleBar.findViewById(R.id.main_menu).setVisibility(View.GONE);
		// Each separator is hidden along with the button it sits beside.
		titleBar.findViewById(R.id.left_button_separator).setVisibility(View.GONE);
		((TextView) titleBar.findViewById(R.id.screen_title)).setText(getString(R.string.registry_getstarted_title));

		// Hide the right button.
		titleBar.findViewById(R.id.right_button).setVisibility(View.GONE);
		titleBar.findViewById(R.id.right_button_separator).setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Removing the listener means the shared manager no longer calls into this activity once
		// it is gone.
		mFacebookManager.removeFBListener(this);
		// Runs on every exit (skip, places, successful upload or back), so this first-run screen
		// counts as seen whichever way it is left. The flag is persisted straight away.
		CoreServices.getUserState().setFirstRunEver(false);
		CoreServices.getUserState().saveToSharedPreferences();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mHomeButton) {
			FlurryManager.traceEvent("First_Login_Facebook_Connect_Skipped");
			finish();
		} else if (v == mConnectNow) {
			// The login completes asynchronously. Its outcome arrives in onFacebookStatus, and the
			// result of its authorisation activity must pass through onActivityResult.
			mFacebookManager.login(this);
			FlurryManager.traceEvent("First_Login_Facebook_Connect_Attempted");
		}else if(v == mPlacesButton){
			Intent intent = new Intent();
			// Opens the places screen; finish then removes this screen so back does not return to
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("android.intent.action.loopt.places");
			intent.addCategory("android.intent.category.loopt.main");
			FlurryManager.traceEvent("First_Login_Check_In_Now");
			startActivity(intent);
			finish();
		}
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

	@Override
	public void onFacebookStatus(int serviceId, int statusCode, String message, Object data) {
		// Status 0: success, status 1: error; service 8: login.
		if(statusCode == IFBListener.FB_STATUS_SUCCESS){
			// Any other status code is ignored. On success, only service 8 with an FBSession
			// payload starts the photo import.
			switch (serviceId) {
				case IFBListener.FB_SERVICE_SERVER_LINKED:
					if(data instanceof FBSession){
						// View changes are posted to the UI thread, whatever thread delivers this
						// callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingVisibility(true);
								findViewById(R.id.get_started_facebook_panel).setVisibility(View.GONE);
							}
						});
						// Set a full size photo.
						FBSession session = (FBSession)data;
						String uid = session.getUid();
						// Build the URL of the user's large profile picture.
						String url = "http://graph.facebook.com/" + uid + "/picture?type=large";
						// This image view is never added to the layout. It only downloads the
						// picture and passes it to handleMessage, because this activity is its
						// listener.
						LptImageView image = new LptImageView(this);
						image.setListener(this);
						image.loadGenericImage(url);
					}
					break;
				}
		}else if(statusCode == IFBListener.FB_STATUS_ERROR){
			// On cancel the spinner is hidden and the connect and home buttons are shown again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ConnectToFacebookActivity.this, getString(R.string.invitation_status_message_code_4), Toast.LENGTH_LONG).show();
					setLoadingVisibility(false);
					mConnectNow.setVisibility(View.VISIBLE);
					mHomeButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	private void setLoadingVisibility(boolean visible){
		ProgressBar bar = (ProgressBar)findViewById(R.id.loading);
		bar.setVisibility(visible? View.VISIBLE: View.GONE);
	}
	
	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {
		// Image manager: download complete.
		if ((serviceID == ServiceRegistry.SERVICE_IMAGE_MANAGER) && (messageID == ImageManager.MSG_IMAGE_LOADED)) {
			if (data instanceof Bitmap) {
				Bitmap bitmap = (Bitmap)data;
				// Quality 90 on the 0–100 JPEG scale; the compressed bytes become the upload
				// payload.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Compress photo (JPG format)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				byte[] profilePhotoBytes =  bytes.toByteArray();
				// define photo format.
				SetProfilePicturePacket setProfilePhoto = new SetProfilePicturePacket(profilePhotoBytes, (short)0);
				// The server's reply comes back through networkEvent, since this activity is
				// passed as the listener.
				CoreServices.getNetworkProvider().executeRequestAsync(setProfilePhoto, this);
			}
		}
		return null;
	}

	@Override
	public void networkEvent(int message, NetworkPacket packet) {
		if (packet instanceof SetProfilePicturePacket) {
			SetProfilePicturePacket setProfilePhoto = (SetProfilePicturePacket)packet;
			// Code 0 is success. The uploaded bytes become the cached profile photo, and the
			// returned picture ID is set on the current user when that user is loaded. Closing the
			// screen then also runs onDestroy.
			if (setProfilePhoto.responseCode == 0) {
				// Success
				CoreServices.getSettingDataManager().getCurrentSettingState().profilePhotoBytes = setProfilePhoto.imageBytes;

				// Update the current user's picture ID.
				if (CoreServices.getFriendDataManager().getMe() != null) {
					CoreServices.getFriendDataManager().getMe().setPictureId(new Guid(setProfilePhoto.pictureID));
				}

				finish();
			} else {
				// On failure only a toast appears; the screen stays open.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ConnectToFacebookActivity.this, getString(R.string.registry_photo_error), Toast.LENGTH_LONG).show();
					}
				});
			}

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every result is forwarded whatever its request code, leaving the SDK to pick out the
		// ones that belong to its login.
		mFacebookManager.getFacebook().authorizeCallback(requestCode, resultCode, intent);
	}
	

}
