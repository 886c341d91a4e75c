/*
 * Builds a check-in from text, an optional photo and an optional place or search location, and
 * sends it through the network provider. The launching intent or the places picker's result feeds
 * setUpView, which resets the location state. Place details arrive later through handleMessage.
 * Photo, places, link and Facebook flows come back through onActivityResult or listener callbacks,
 * some of them off the UI thread, so they post their view changes with runOnUiThread. submit turns
 * the collected state into a CheckInWithTipPacket. networkEvent then either opens the
 * post-check-in screen and finishes, or re-enables sending.
 */
package com.syleren.activity.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FBHandler;
import com.facebook.handlers.FBPermissionManager;
import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.R;
import com.syleren.activity.settings.LinkupActivity;
import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.places.R1SearchLocation;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.CheckableImageView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.managers.SettingDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.packets.CheckInWithTipPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.ImageUtilities;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CheckInActivity extends Activity implements ILptNetworkListener, ILptServiceListener, IFBListener {

	/**
	 * Request codes that onActivityResult uses to tell results apart; any result not handled as a
	 * link, photo or places result goes to the Facebook authorize callback.
	 */
	private final static int LINK_REQUEST_CODE = 1;
	private final static int PHOTO_REQUEST_CODE = 2;
	private final static int TAKE_PHOTO_REQUEST_CODE = 3;
	private final static int PLACES_REQUEST_CODE = 4;

	private EditText checkInTextField;

	private CheckableImageView addPlaceView, enableTwitter, enableFacebook;

	/**
	 * JPEG bytes of the chosen photo as sent in the packet; null means no photo, and hasValidInput
	 * counts a non-null value as content.
	 */
	private byte[] rawImageBytes = null;

	/**
	 * Set asynchronously by handleMessage after setUpView asks for a place by id, so it can still
	 * be null for a short time after a place id was passed in.
	 */
	private R2PlaceItem mPlace = null;
	private R1SearchLocation mSearchLocation = null;

	private boolean hasLocation = false;

	private Button sendButton;

	private AlertDialog photoPickerDialog = null;

	private ImageView mCheckInPhotoView;
	/**
	 * Clockwise degrees read from the media store for gallery photos, or 0 for camera photos;
	 * submit converts it before sending.
	 */
	private int imageRotation;
	private View mPlaceLayout;

	private FacebookManager mFacebookManager;

	/**
	 * When true, a check-in may be sent with no text and no photo; setUpView sets it to
	 * hasLocation.
	 */
	private boolean byPassValidation = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Listeners registered here are removed in onDestroy. setContentView must come before
		// setUpTitleBar and setUpView because both look up views.
		mFacebookManager  = CoreServices.getCoreService().getFacebookManager();
		mFacebookManager.addFBListener(this);
		CoreServices.getPlaceDataManager().addListener(this);

		setContentView(R.layout.activity_checkin_main);

		setUpTitleBar();
		setUpView(getIntent());

		// Opens the camera/gallery chooser at once when the launching intent asks for it.
		if (getIntent().hasExtra("checkin_show_camera") && getIntent().getBooleanExtra("checkin_show_camera", false)) {
			onCameraClick(findViewById(R.id.checkin_photo));
		}
		
		// Opens the places picker at once; its result comes back as PLACES_REQUEST_CODE and
		// re-runs setUpView.
		if (getIntent().getBooleanExtra("checkin_show_places", false)) {
			Intent placeIntent = new Intent("android.intent.action.loopt.checkin_places");
			startActivityForResult(placeIntent, PLACES_REQUEST_CODE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // In landscape the send button in the check-in bar replaces the regular send button, and
	    // in portrait the reverse.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	findViewById(R.id.button_send_checkin_bar).setVisibility(View.VISIBLE);
	    	findViewById(R.id.button_send).setVisibility(View.GONE);
	    } 
	    else {
	    	findViewById(R.id.button_send_checkin_bar).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.button_send).setVisibility(View.VISIBLE);		
	    }
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		FlurryManager.stopFlurrySession(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		rawImageBytes = null;
		
		if(mFacebookManager != null)
		{
			mFacebookManager.removeFBListener(this);
		}
		

		CoreServices.getPlaceDataManager().removeListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		// swallow repeated menu key presses
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0)
		{
			processed = true;
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	private void setUpTitleBar()
	{
		View titleBar = findViewById(R.id.loopt_global_bar);

		View menuIcon = (View) findViewById(R.id.main_menu);
		menuIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Check_In"));

				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Finishes this screen before opening the main menu, which is started with
				// CLEAR_TOP.
				CheckInActivity.this.finish();
				CheckInActivity.this.startActivity(intent);
			}
		});

		TextView title = (TextView) titleBar.findViewById(R.id.screen_title);
		title.setText("Check In");
	}

	private void setLoadingVisibility(boolean visible)
	{
		// The progress bar sits inside the global title bar; it is shown while a send is in
		// flight.
		ProgressBar loading = (ProgressBar) findViewById(R.id.loopt_global_bar).findViewById(R.id.loading);
		loading.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setUpView(Intent intent)
	{
		// Resets all location state so that a second call, from a places result, does not keep the
		// previous place or search location.
		byPassValidation = true;
		hasLocation = false;
		mPlace = null;
		mSearchLocation = null;
		byte[] key = intent.getByteArrayExtra("place_id");
		if (key != null)
		{
			Guid placeId = new Guid(key);
			// Only requests the place; mPlace and the labels are filled in when handleMessage
			// receives MSG_PLACE_DETAIL_LOADED.
			CoreServices.getPlaceDataManager().getPlaceById(placeId, false);
			hasLocation = true;
		}

		Serializable location = intent.getSerializableExtra("search_location");
		if ((location != null) && (location instanceof R1SearchLocation))
		{
			mSearchLocation = (R1SearchLocation) location;
			hasLocation = true;

			if ((mSearchLocation.LocationTitle != null) && (mSearchLocation.LocationTitle.length() > 0))
				((TextView) findViewById(R.id.poi_address)).setText("@" + mSearchLocation.LocationTitle);

			// A client-injected search location with invalid coordinates counts as no location,
			// but mSearchLocation stays set and submit still sends it with locationType 1.
			if (mSearchLocation.isClientJnjected && !mSearchLocation.Coordinates.isValid())
			{
				byPassValidation = false;
				hasLocation = false;
			}
		}

		// Overrides the earlier assignments. With a place id or a usable search location, the
		// check-in can be sent empty; otherwise it needs text or a photo.
		byPassValidation = hasLocation;
		mPlaceLayout = findViewById(R.id.place_layout);
		mPlaceLayout.setVisibility(hasLocation ? View.VISIBLE : View.GONE);

		checkInTextField = (EditText) findViewById(R.id.checkin_text);
		findViewById(R.id.checkin_text_layout).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				checkInTextField.requestFocus();
				showKeyboard();
			}
		});

		addPlaceView = (CheckableImageView) findViewById(R.id.add_place);
		addPlaceView.setChecked(hasLocation);

		SettingDataManager dataManager = CoreServices.getSettingDataManager();

		enableTwitter = (CheckableImageView) findViewById(R.id.twitter_toggle);
		enableTwitter.setChecked(dataManager.isTwitterLinkChecked());

		enableFacebook = (CheckableImageView) findViewById(R.id.facebook_toggle);

		// The Facebook toggle shows the saved choice only when a session is valid and permission 4
		// is granted; otherwise it starts unchecked.
		if(mFacebookManager.isFacebookSessionValid(this) && FBPermissionManager.isPermissionGranted(4)){
			enableFacebook.setChecked(dataManager.isFBLinkChecked());
		}
		else{
			enableFacebook.setChecked(false);
		}

		mCheckInPhotoView = (ImageView) findViewById(R.id.checkin_photo);

		findViewById(R.id.photo_delete).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				findViewById(R.id.checkin_photo_layout).setVisibility(View.GONE);
				// Clearing the bytes both drops the photo from the packet and stops it from
				// counting as valid input.
				rawImageBytes = null;
			}
		});

		sendButton = (Button) findViewById(R.id.button_send);
	}

	/**
	 * Acts as a toggle. With a location it clears it, after which validation needs text or a
	 * photo; without one it opens the places picker.
	 */
	public void onPlaceClick(View v) {
		if (hasLocation)
		{
			mPlace = null;
			mSearchLocation = null;
			hasLocation = false;
			byPassValidation = false;
			mPlaceLayout.setVisibility(View.GONE);
			addPlaceView.setChecked(hasLocation);
		}
		else {
			Intent intent = new Intent("android.intent.action.loopt.checkin_places");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, PLACES_REQUEST_CODE);
		}
	}

	public void onSendClick(View v)
	{
		// submit disables the button while a send is pending, so this check blocks duplicate sends
		// until a failure re-enables it.
		if (sendButton.isEnabled()) {
			submit();
		}

	}

	public void onFacebookClick(View v)
	{
		onFBAuthoClick();
	}

	public void onCameraClick(View v)
	{
		hideKeyboard();
		addPhoto();
	}

	private void showPlacesDialog()
	{
		hideKeyboard();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.checkin_screen_go_to_places);
		builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent placeIntent = new Intent("android.intent.action.loopt.checkin_places");
				startActivityForResult(placeIntent, PLACES_REQUEST_CODE);
			}
		});

		builder.setNegativeButton(R.string.alert_dialog_no, null);
		builder.create().show();
	}



	public void onTwitterClick(View v)
	{
		// When Twitter is already linked, the toggle just flips and saves. Otherwise the link-up
		// screen opens and its result returns as LINK_REQUEST_CODE.
		if (CoreServices.getSettingDataManager().isTwitterLinkEnabled())
		{
			enableTwitter.toggle();
			CoreServices.getSettingDataManager().setTwitterLinkChecked(enableTwitter.isChecked());
		}
		else
		{
			Intent intent = new Intent("android.intent.action.loopt.linkupactivity");
			intent.putExtra("loopt_linkup_type", new Byte(LinkupActivity.TYPE_TWITTER));
			startActivityForResult(intent, LINK_REQUEST_CODE);
		}
	}
	
	void addPhoto()
	{
		// Kept in a field so the item listener can dismiss it. Item 0 launches the camera and item
		// 1 the gallery picker.
		photoPickerDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.checkin_screen_pick_photo)
		.setItems(new CharSequence[]{getString(R.string.checkin_screen_from_camera), getString(R.string.checkin_screen_from_gallery)},
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				photoPickerDialog.dismiss();
	    		if(i == 0){
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
	    		}
	    		else{
	    			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    			photoPickerIntent.setType("image/*");
	    			startActivityForResult(photoPickerIntent, PHOTO_REQUEST_CODE);
	    		}
			}
		}).create();

		photoPickerDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// This block is not part of the else-if chain below. A link result therefore also reaches
		// the final else and is passed to the Facebook authorize callback.
		if (requestCode == LINK_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				// On success the link settings are reloaded; otherwise a network coverage toast is
				// shown.
				CoreServices.getSettingDataManager().getLooptLinkSetting(this, true);
			}
			else
			{
				Toast.makeText(this, R.string.network_coverage, Toast.LENGTH_LONG).show();
			}
		}
		if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
			Uri photoUri = intent.getData();
			String imageFilePath = null;
			int rotation = 0;
			if (photoUri != null) {
				//Get the file path and orientation
			    Cursor cursor = getContentResolver().query(photoUri,
			            new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION }, null, null, null);
			    if (cursor != null) {
			        if (cursor.moveToFirst()) {
			            imageFilePath = cursor.getString(0);
			            rotation = cursor.getInt(1);
			        }
			        cursor.close();
			    }
			}
			
			if (imageFilePath != null) {
				Options checkOptions = new Options();
				// A sample size of 4 decodes at a quarter of each dimension, for example 2048x1536
				// to 512x384, which keeps memory and upload size down.
				checkOptions.inSampleSize = 4;
				checkOptions.inScaled = true;			
				Bitmap checkinBitmap = BitmapFactory.decodeFile(imageFilePath, checkOptions);
				if (checkinBitmap == null) {
					return;
				}
				// The rotation is kept only after a successful decode. The uploaded bytes are the
				// unrotated bitmap, with the rotation sent separately, while the preview is
				// rotated locally.
				imageRotation = rotation;
				
				ByteArrayOutputStream scaledOutputStream = new ByteArrayOutputStream();
				checkinBitmap.compress(CompressFormat.JPEG, 100, scaledOutputStream);
				rawImageBytes = scaledOutputStream.toByteArray(); 
				
				Bitmap rawImage = ImageUtilities.scaleAndRotate(checkinBitmap, ImageManager.DEFAULT_IMAGE_WIDTH, ImageManager.DEFAULT_IMAGE_HEIGHT, imageRotation);
				if (rawImage != null) {
					mCheckInPhotoView.setImageBitmap(rawImage);
					findViewById(R.id.checkin_photo_layout).setVisibility(View.VISIBLE);
				}
			}
		}
		else if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
	        // Camera result: the small "data" bitmap in the extras is used, no rotation is read,
	        // and imageRotation is reset to 0.
	        Bitmap checkinBitmap = (Bitmap) intent.getExtras().get("data");
	        try {
	        	
	        	ByteArrayOutputStream scaledOutputStream = new ByteArrayOutputStream();
	        	checkinBitmap.compress(CompressFormat.JPEG, 100, scaledOutputStream);
	        	rawImageBytes = scaledOutputStream.toByteArray();
	        	
		        imageRotation = 0;
		        Bitmap rawImage = ImageUtilities.scaleAndFrame(checkinBitmap, ImageManager.DEFAULT_IMAGE_WIDTH, ImageManager.DEFAULT_IMAGE_HEIGHT);
		        if (rawImage != null) {
					mCheckInPhotoView.setImageBitmap(rawImage);
					findViewById(R.id.checkin_photo_layout).setVisibility(View.VISIBLE);
		        }
	        }
	        catch (Exception ex) {
	        	
	        }
		}
		else if (requestCode == PLACES_REQUEST_CODE && resultCode == RESULT_OK) {
			// The picker's result intent carries place_id or search_location, and setUpView
			// re-reads them exactly as it does for the launching intent.
			if (intent != null) {
				setUpView(intent);
			}
		}
		else
			mFacebookManager.getFacebook().authorizeCallback(requestCode, resultCode, intent);
	}

	protected boolean hasValidInput()
	{
		// Any one of the three is enough, for example an empty text with a photo passes.
		return (byPassValidation || (checkInTextField.getText().length() != 0) || (rawImageBytes != null));
	}

	boolean submit()
	{
		if (hasValidInput())
		{
			String text = checkInTextField.getText().toString();
			String what = text;

			// Defaults used when no place or search location is set: locationType 3, empty ids,
			// zero coordinates and an empty "where".
			byte locationType = 3;

			Guid poiId = Guid.EMPTY;

			Guid eventId = Guid.EMPTY;

			QualifiedCoordinate poiCord = new QualifiedCoordinate(0, 0, 0);
			QualifiedCoordinate eventCord = new QualifiedCoordinate(0, 0, 0);

			QualifiedCoordinate locationToSend = new QualifiedCoordinate(0, 0, 0);

			String where = "";

			if (mPlace != null)
			{
				where = mPlace.Name.trim();
				poiId = mPlace.Id;
				poiCord = new QualifiedCoordinate(mPlace.Coordinates.latitude, mPlace.Coordinates.longitude, 0);

				locationToSend = poiCord;
			}

			// Applied after the place, so a search location's coordinates replace the place's. A
			// client-injected one keeps "where" from the place, or empty, and only sends
			// coordinates that are valid.
			if (mSearchLocation != null)
			{
				if (mSearchLocation.isClientJnjected)
				{
					locationType = 1;

					if (mSearchLocation.Coordinates.isValid())
						locationToSend = new QualifiedCoordinate(mSearchLocation.Coordinates.latitude, mSearchLocation.Coordinates.longitude, 0);
				}
				else
				{
					where = mSearchLocation.LocationTitle;
					locationToSend = new QualifiedCoordinate(mSearchLocation.Coordinates.latitude, mSearchLocation.Coordinates.longitude, 0);
					locationType = 7;
				}
			}
			int counterClockwiseRotation = convertToCounterClockwise(imageRotation);
			
			HashMap<String, String> checkinFlurry = new HashMap<String, String>(3);			
			checkinFlurry.put("Check_In_Has_Photo", rawImageBytes != null ? "True" : "False");
			checkinFlurry.put("Check_In_Facebook_Enabled", enableFacebook.isChecked() ? "True" : "False");
			checkinFlurry.put("Check_In_Twitter_Enabled", enableTwitter.isChecked() ? "True" : "False");
			FlurryManager.traceEvent("Check_In_Entry_Send", checkinFlurry);
			
			CheckInWithTipPacket sharePacket = new CheckInWithTipPacket(locationToSend, where, locationType, what, poiId, poiCord, 
					eventId, eventCord, rawImageBytes, counterClockwiseRotation, enableFacebook.isChecked(), enableTwitter.isChecked(), true, false);

			NetworkProvider netHandler = CoreServices.getNetworkProvider();
			netHandler.executeRequestAsync(sharePacket, this);

			// Shows loading and disables sending until networkEvent reports -1 or -3. Other codes
			// leave the button disabled.
			setLoadingVisibility(true);
			sendButton.setEnabled(false);
		}
		else
		{
			Toast.makeText(this, "Oops! You need to share something first.", Toast.LENGTH_LONG).show();
		}

		// Returns true whether or not anything was sent.
		return true;
	}
	
	/**
	 * Maps clockwise to counter-clockwise degrees: 90 becomes 270, 180 stays 180, 270 becomes 90.
	 * Any other value, including 0, gives 0.
	 */
	private int convertToCounterClockwise(int clockwiseRotation) {
		int toReturn = 0;
		if (clockwiseRotation == 90) {
			toReturn = 270;
		}
		else if (clockwiseRotation == 180) {
			toReturn = 180;
		}
		else if (clockwiseRotation == 270) {
			toReturn = 90;
		}
		return toReturn;
	}

	/**
	 * Prepends the new journal id to the place's own check-ins, for example [a, b] becomes [id, a,
	 * b], so the post-check-in screen sees it first.
	 */
	private void addCheckinToPlace(final Guid journalId)
	{
		if ((mPlace != null) && (journalId != null))
		{
			int numMyCheckins = mPlace.Activity.MyCheckins.length;

			Guid[] oldMyCheckins = mPlace.Activity.MyCheckins;

			mPlace.Activity.MyCheckins = new Guid[numMyCheckins + 1];

			System.arraycopy(oldMyCheckins, 0, mPlace.Activity.MyCheckins, 1, numMyCheckins);

			mPlace.Activity.MyCheckins[0] = journalId;
		}
	}

	public void networkEvent(int message, NetworkPacket packet) {
		if (packet instanceof CheckInWithTipPacket)
		{
			// Message 0 takes the success path: it sets the result with the journal id, refreshes
			// friend details, then navigates on the UI thread.
			if (message == 0)
			{
				final CheckInWithTipPacket cPacket = (CheckInWithTipPacket) packet;
				setResult(RESULT_OK, new Intent("inline-data").putExtra("new_checkin", cPacket.journalId));
				final Guid journalId = cPacket.journalId;
				CoreServices.getFriendDataManager().refreshFriendDetail();
				
				runOnUiThread(new Runnable() {
					public void run() {
						addCheckinToPlace(journalId);
						if (mPlace != null)
						{
							// Place id, plus title and url forwarded from the launching intent, go
							// to the post-check-in screen. Without a place, the search location is
							// passed instead. The activity finishes in either case.
							Intent intent = new Intent("android.intent.action.loopt.postcheckin");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("place_id", mPlace.Id.getBytes());
							intent.putExtra("title", getIntent().getStringExtra("title"));
							intent.putExtra("url", getIntent().getStringExtra("url"));
							startActivity(intent);
						}
						else if (mSearchLocation != null) {
							Intent intent = new Intent("android.intent.action.loopt.postcheckin");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("search_location", mSearchLocation);
							startActivity(intent);
						}

						finish();
					}
				});
			}
			else if ((message == -1) || (message == -3))
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						// Already on the UI thread here, so this inner post runs the toast
						// immediately rather than later.
						runOnUiThread(new Runnable() {
							public void run()
							{
								Toast.makeText(CheckInActivity.this, "Something went wrong!  Ensure that you have network coverage and try again.", Toast.LENGTH_LONG).show();
							
							}
						});

						// Undoes the state set by submit so the user can retry.
						setLoadingVisibility(false);
						sendButton.setEnabled(true);
					}
				});

			}

		}
	}

	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		
		if (serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER)
		{
			if ((messageID == PlacesDataManager.MSG_PLACE_DETAIL_LOADED) && (data instanceof R2PlaceItem))
			{
				// Assigned on the calling thread before posting, so submit can use the place even
				// if the label update has not run yet.
				mPlace = (R2PlaceItem) data;

				// post it in the UI thread
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (mPlace != null)
						{
							((TextView) findViewById(R.id.poi_label)).setText("@" + mPlace.Name);
							((TextView) findViewById(R.id.poi_address)).setText(mPlace.getAddress());
						}
					}
				});
			}
		}
		else if (serviceID == ServiceRegistry.SERVICE_SETTING_MANAGER)
		{
			// Flips the Twitter toggle when a link change arrives and Twitter is linked, typically
			// after the link-up screen returns.
			if ((messageID == SettingDataManager.MSG_LOOPT_LINK_CHANGED) && CoreServices.getSettingDataManager().isTwitterLinkEnabled())
			{
				updateTwitterButton();
			}
		}

		return null;
	}
@Override
public void onFacebookStatus(int serviceId, int statusCode, String message, Object data) {
	final String errorMessage;

	switch(serviceId){
	// Login success continues straight into the permission request. Permission granted then flips
	// the Facebook toggle, completing the flow started by onFBAuthoClick.
	case IFBListener.FB_SERVICE_LOGIN:
		if(statusCode == IFBListener.FB_STATUS_SUCCESS){
			invokeCheckinPermission();
		}
		else{
			errorMessage = getResources().getString(R.string.facebook_login_failed);
			toastFacebookStatus(errorMessage, false);
		}
		break;

	case IFBListener.FB_SERVICE_INVOKE_PERMISSION:
		if(statusCode == IFBListener.FB_PERMISSION_GRANTED){
			updateFacebookButton();
		}
		else{
			errorMessage = getResources().getString(R.string.facebook_permission_deny);
			toastFacebookStatus(errorMessage, false);
		}
		break;
	}
}

/**
 * Posts to the UI thread because Facebook callbacks may arrive on another thread.
 * isFacebookEnabled, which every caller here passes as false, would also flip the toggle.
 */
private void toastFacebookStatus(final String message, final boolean isFacebookEnabled){
	runOnUiThread(new Runnable(){
		public void run(){
			Toast.makeText(CheckInActivity.this, message, Toast.LENGTH_LONG).show();	
			if(isFacebookEnabled){
				enableFacebook.toggle();
			}
		}
	});
}
/**
 * Unchecking only flips the toggle. Checking needs a valid session, an enabled link and permission
 * 4; missing permission asks for it, and a missing session or link starts login.
 */
public void onFBAuthoClick(){
	if(enableFacebook.isChecked()){ //Uncheck the facebook option
		updateFacebookButton();
	}
	else{  //Facebook is unchecked
		if(mFacebookManager.isFacebookSessionValid(this) && CoreServices.getSettingDataManager().isFBLinkEnabled()){
			if(FBPermissionManager.isPermissionGranted(4)){
				//Permission exists and we want to enable FB
				updateFacebookButton();
			}
			else{
				//Permission does NOT exists
				invokeCheckinPermission();
			}
		}
		else{  //No valid session or Facebook link.
			mFacebookManager.login(this);
		}
	}
}

private void invokeCheckinPermission(){
	// Asks for permissions 4 and 3; the answer returns through onFacebookStatus as
	// FB_SERVICE_INVOKE_PERMISSION.
	FBPermissionManager.invokePermisionDialog(this, mFacebookManager.getFacebook(), this, FBHandler.getLooptApplicationID(), 
			new int[]{4, 3});
}

private void updateFacebookButton(){
	runOnUiThread(new Runnable(){
		public void run(){
			// Flips the current state rather than setting it, then saves the new state.
			enableFacebook.toggle(); 
			CoreServices.getSettingDataManager().setFBLinkChecked(enableFacebook.isChecked());
		}
	});
}

private void updateTwitterButton(){
	runOnUiThread(new Runnable()
	{
		public void run()
		{
			// Flips the current state rather than setting it; if the toggle is already checked it
			// becomes unchecked.
			enableTwitter.toggle();
			CoreServices.getSettingDataManager().setTwitterLinkChecked(enableTwitter.isChecked());
		}
	});
}
private void hideKeyboard(){
	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	// Uses the text field's window token, so the field must already be set up by setUpView.
	imm.hideSoftInputFromWindow(checkInTextField.getWindowToken(),0);
}
private void showKeyboard(){
	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.showSoftInput(checkInTextField,0);
}

}
