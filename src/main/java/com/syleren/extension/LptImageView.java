/*
 * An ImageView that fetches its bitmap from one of two managers, by URL for generic images or by
 * picture id and size, and shows it with rounded corners. Each load records the key it asked for
 * and clears the other. If the manager's DataProxy is already ready, the image is applied at once;
 * otherwise the manager later calls handleMessage, which applies the result only if it matches the
 * current key. An optional listener hears of each loaded bitmap or of a missing key.
 */
package com.syleren.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syleren.data.GenericCallbackImage;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.GenericImageManager;
import com.syleren.managers.ImageManager;
import com.syleren.service.CoreServices;
import com.syleren.util.ImageUtilities;
import com.syleren.util.LptUtil;

public class LptImageView extends ImageView implements ILptServiceListener {

	private byte[] pictureId;
	private String fileUrl;
	ILptServiceListener callback;

	public LptImageView(Context context) {
		super(context);
	}

	public LptImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LptImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(ILptServiceListener callback) {
		this.callback = callback;
	}

	public void loadGenericImage(final String fileUrl) {
		this.fileUrl = fileUrl;
		// Cleared so a late picture-id callback from an earlier load cannot match.
		this.pictureId = null;
		if (fileUrl != null && fileUrl.trim().length() > 0) {
			DataProxy dp = GenericImageManager.getGenericImageManager()
					.getGenericImage(fileUrl, this);
			// Any other status means the bitmap will arrive through handleMessage.
			if (dp.getStatus() == DataProxy.STATUS_READY
					|| dp.getStatus() == DataProxy.STATUS_CACHE_DATA_READY) {
				updateImage((Bitmap) dp.data);
			}
		}
		else {
			// A null or blank URL reports MSG_IMAGE_NON_AVAILABLE with null data instead of
			// loading.
			notifyCallback(ImageManager.MSG_IMAGE_NON_AVAILABLE);
		}
	}

	public void loadImage(byte[] pictureId, byte pictureType, final int width,
			final int height) {
		this.pictureId = pictureId;
		this.fileUrl = null;
		if (pictureId != null && !LptUtil.isBlankGUID(pictureId)) {
			DataProxy dp = CoreServices.getImageManager().getImage(pictureId,
					pictureType, width, height, this);
			if (dp.getStatus() == DataProxy.STATUS_READY
					|| dp.getStatus() == DataProxy.STATUS_CACHE_DATA_READY) {
				updateImage((Bitmap) dp.data);
			}
		}
		else {
			notifyCallback(ImageManager.MSG_IMAGE_NON_AVAILABLE);
		}
	}

	public void loadImage(byte[] pictureId, byte pictureType) {
		this.pictureId = pictureId;
		loadImage(pictureId, pictureType, ImageManager.DEFAULT_IMAGE_WIDTH,
				ImageManager.DEFAULT_IMAGE_HEIGHT);
	}

	private void notifyCallback(int messageId) {
		notifyCallback(messageId, null);
	}

	private void notifyCallback(int messageId, Object data) {
		if (callback != null) {
			callback.handleMessage(ServiceRegistry.SERVICE_IMAGE_MANAGER, messageId,
					data);
		}
	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {
		if (serviceID == ServiceRegistry.SERVICE_IMAGE_MANAGER
				&& messageID == ImageManager.MSG_IMAGE_LOADED) {
			if (data instanceof ImageManager.LooptCallbackImage) {
				ImageManager.LooptCallbackImage callbackImage = (ImageManager.LooptCallbackImage) data;
				// Matching on the requested id drops callbacks for an image this view asked for
				// before its current one.
				if (LptUtil.areByteArraysEqual(callbackImage.pictureId,
						this.pictureId)) {
					// decodeByteArray returns null for bytes it cannot decode, and in that case
					// the image is left unchanged.
					Bitmap bitmap = BitmapFactory.decodeByteArray(
							callbackImage.imageByte, 0,
							callbackImage.imageByte.length);
					if (bitmap != null) {
						updateImage(bitmap);
					}
				}
			} else if (data instanceof GenericCallbackImage) {
				GenericCallbackImage callbackImage = (GenericCallbackImage) data;
				if (fileUrl != null
						&& fileUrl.equalsIgnoreCase(callbackImage.fileUrl)
						&& callbackImage.image != null) {
					updateImage(callbackImage.image);
				}
			}
		}
		return null;
	}

	private void updateImage(final Bitmap bitmap) {
		if (bitmap != null) {
			// The listener is told before the posted runnable sets the image, so at that moment
			// the view may still show the old bitmap.
			notifyCallback(ImageManager.MSG_IMAGE_LOADED, bitmap);
			// The bitmap is applied in a posted runnable: on the CoreServices handler when one
			// exists, otherwise through the view's own post.
			Handler mHandler = CoreServices.getHandler();
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						LptImageView.this
								.setImageBitmap(ImageUtilities
										.getRoundedCornerBitmap(bitmap));
						invalidate();
					}
				});
			} else {
				//use simple post
				this.post(new Runnable() {
					public void run() {
						LptImageView.this
								.setImageBitmap(ImageUtilities
										.getRoundedCornerBitmap(bitmap));
						invalidate();
					}
				});
			}
		}
	}
}
