/*
 * Shows one picture full screen, using the ID and image type passed in the intent, and closes on
 * any tap or touch. The picture is requested at a square size taken from the display, with this
 * activity as the image view's listener. handleMessage swaps the spinner for the photo when
 * loading ends, whether it succeeded or failed, and detaches the listener; onStop detaches it as
 * well.
 */
package com.syleren.activity.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.syleren.R;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.ImageManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

/**
 * Displays the given photo ID.
 */
public class DisplayPhotoActivity extends Activity implements ILptServiceListener {

	/**
	 * This is the view displaying photo detail.
	 */
	private LptImageView mPhotoDetailView;
	/**
	 * This used for the big progress bar presentation.
	 */
	private View mProgressBarLayout;
	/**
	 * This is the onClick listener for the photo detail view.
	 */
	private View.OnClickListener mPhotoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finish this activity.
			finish();
		}
	};
	/**
	 * This is the onTouch listener for the photo detail view.
	 */
	private View.OnTouchListener mPhotoOnTouchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Finish this activity.
			finish();
			// Returning false leaves the touch unconsumed, so the view's click listener can also
			// receive it.
			return false;
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get the photo ID.
		final byte[] pictureID = getIntent().getExtras().getByteArray("image_id");
		//image type
		final byte imageType = getIntent().getExtras().getByte("image_type");
		// Set up IU.
		setContentView(R.layout.item_journal_photo_review);
        // Get views & layouts.
		mProgressBarLayout = findViewById(R.id.image_loading_spin_layout);
		// The spinner layout closes the screen too, so the user can leave before the picture
		// arrives.
		mProgressBarLayout.setOnClickListener(mPhotoOnClickListener);
		mProgressBarLayout.setOnTouchListener(mPhotoOnTouchListner);
		
		// Show the new image (if possible).
		mPhotoDetailView = (LptImageView)findViewById(R.id.comment_photo);
		mPhotoDetailView.setOnClickListener(mPhotoOnClickListener);
		mPhotoDetailView.setOnTouchListener(mPhotoOnTouchListner);
		// Requires the intent to carry extras. A null or blank ID skips the load and hides the
		// photo view.
		if ((pictureID != null) && (!LptUtil.isBlankGUID(pictureID))) {
			// create a new bitmap and load the new photo.
			// Query image size based on the screen resolution.
			int size = Math.min(CoreServices.getDisplay().getWidth(), CoreServices.getDisplay().getHeight());
			mPhotoDetailView.setListener(this);
			mPhotoDetailView.loadImage(pictureID, imageType, size, size);
		} else {
			mPhotoDetailView.setVisibility(View.GONE);
		}
	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {
		// Image manager: download complete (99) or failed (7).
		if(serviceID == ServiceRegistry.SERVICE_IMAGE_MANAGER && (messageID == ImageManager.MSG_IMAGE_LOADED || messageID == ImageManager.MSG_IMAGE_NON_AVAILABLE)) {
			// Touches views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPhotoDetailView.setVisibility(View.VISIBLE);
					mProgressBarLayout.setVisibility(View.GONE);
					// Clearing the listener stops further image callbacks into this activity.
					mPhotoDetailView.setListener(null);
				}
			});
		}
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Still loading: listen again and request the photo, as a result may have come while stopped.
		if (mPhotoDetailView.getVisibility() != View.GONE && mProgressBarLayout.getVisibility() != View.GONE) {
			int size = Math.min(CoreServices.getDisplay().getWidth(), CoreServices.getDisplay().getHeight());
			mPhotoDetailView.setListener(this);
			mPhotoDetailView.loadImage(getIntent().getExtras().getByteArray("image_id"), getIntent().getExtras().getByte("image_type"), size, size);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detached so no loading callback reaches the activity while it is stopped.
		if(mPhotoDetailView != null) {
			mPhotoDetailView.setListener(null);
		}
	}

}
