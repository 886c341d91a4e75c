/*
 * Builds the map pop-up for a friend marker and turns taps on it into screen navigation.
 * getInfoView inflates the layout and fills name, location, check-in and photo from the LptFriend
 * held in cookie. It also records the owning Activity, which both click listeners later use to
 * start intents. Tapping the pop-up opens the user's own tab or the friend's profile, and tapping
 * the photo opens an image viewer.
 */
package com.syleren.data.map;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.syleren.R;
import com.syleren.data.friend.LptCheckinInfo;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.extension.LptImageView;
import com.syleren.managers.ImageManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class FriendOverlayItem extends LptOverlayItem
{
	/**
	 * Assigned only in getInfoView; the listeners depend on it, so they work only after a view has
	 * been built.
	 */
	private Activity mOwnerActivity;

	public FriendOverlayItem(GeoPoint point, String title, String snippet, LptFriend me)
	{
		super(point, title, snippet, me);
	}

	private View.OnClickListener mPhotoClickListener = new View.OnClickListener()
	{
		public void onClick (View v)
		{
			if (cookie instanceof LptFriend)
			{
				LptFriend mFriend = (LptFriend)cookie;

				// Opens the viewer only for a non-empty picture id, passing the same image type 0
				// that getInfoView uses to load this photo.
				if (mFriend.getPictureId()!= null && !mFriend.getPictureId().isEmpty())
				{
					Intent intent = new Intent("android.intent.action.loopt.image.display");

					intent.putExtra("image_id", mFriend.getPictureId().getBytes());
					intent.putExtra("image_type", (byte) 0);

					mOwnerActivity.startActivity(intent);
				}
			}
		}
	};
	
	private View.OnClickListener mInfoWindowOnClickListener = new View.OnClickListener () {
		public void onClick (View v)
		{
			if (cookie instanceof LptFriend)
			{
				LptFriend friend = (LptFriend)cookie;
				
				// The user's own marker returns to the me tab with CLEAR_TOP, which drops the
				// activities above an existing instance of it instead of stacking a new one.
				if (CoreServices.getFriendDataManager().isMyself(friend))
				{
					Intent intent = new Intent ("android.intent.action.loopt.friend.me_tab");
					intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mOwnerActivity.startActivity (intent);
				}
				else
				{
					Intent intent = new Intent ("android.intent.action.loopt.friend.profile_tab");
					
					// Facebook friends are identified by their Facebook id and others by their
					// friend id bytes, and the flag tells the profile screen which extra to read.
					if (friend.isFacebookFriend()) {
						intent.putExtra("is_facebook_friend", true);
						intent.putExtra("facebook_id", friend.getFacebookId());
					} else {
						intent.putExtra("is_facebook_friend", false);
						intent.putExtra("friend_id", friend.getFriendId().getBytes());	
					}
					
					mOwnerActivity.startActivity (intent);
				}
			}
		}
	};

	@Override
	public View getInfoView(Activity owner)
	{
		mOwnerActivity = owner;
		LayoutInflater mInflater = LayoutInflater.from(owner);
		View infoView = mInflater.inflate(R.layout.item_friend_info, null);
		infoView.setOnClickListener(mInfoWindowOnClickListener);

		if (cookie instanceof LptFriend)
		{
			LptFriend friend = (LptFriend)cookie;
			TextView nameView = (TextView)infoView.findViewById(R.id.name);
			LptImageView photoView = (LptImageView)infoView.findViewById(R.id.profile_photo);
			TextView currentLocationInfoView = (TextView)infoView.findViewById(R.id.latest_location_info);
			View checkinLayout = (View)infoView.findViewById(R.id.checkin_layout);
			TextView lastCheckinInfoView = (TextView)infoView.findViewById(R.id.checkin_location);
			
			// Compares the stored user id with the friend's id bytes to show You in place of the
			// display name.
			if (LptUtil.areByteArraysEqual(CoreServices.getUserState().getMyID(), friend.getFriendId().getBytes()))
			{
				nameView.setText("You");
			}
			else
			{
			    nameView.setText(friend.getDisplayName());
			}
			
			if (friend.hasLocationInfo())
			{
				LptLocationInfo locInfo = friend.getLastKnowLocation();
				StringBuilder builder = new StringBuilder();
				// Produces text such as a relative time followed by @label; the label part is
				// skipped when the label is empty.
				builder.append(LptUtil.getTimeAgo(System.currentTimeMillis(), locInfo.getTimestamp(), owner));
				if(locInfo.getLabel().length()>0){
				    builder.append(" @").append(locInfo.getLabel());
				}
				currentLocationInfoView.setText(builder.toString());
			}

			// The check-in row is hidden both when there is no check-in and when its label is null
			// or only whitespace.
			if (friend.hasCheckinInfo())
			{
			    LptCheckinInfo checkin = friend.getLastCheckinInfo();
			    if(checkin.getLocationLabel()!=null && checkin.getLocationLabel().trim().length()>0){
			            lastCheckinInfoView.setText("@"+checkin.getLocationLabel());                                            
			    } else {
			        checkinLayout.setVisibility(View.GONE);
			    }
			} else {
			    checkinLayout.setVisibility(View.GONE);
			}

			if (friend.isFacebookFriend())
			{
				infoView.findViewById(R.id.friend_type_image).setVisibility(View.VISIBLE);
				photoView.loadGenericImage(friend.getPictureUrl());
			}
			else
			{
				infoView.findViewById(R.id.friend_type_image).setVisibility(View.GONE);

				// Only non-Facebook friends with a picture id get a tappable photo; the default
				// icon is set first and then loadImage is asked for the real picture.
				if (friend.getPictureId() == null)
				{
					photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
				}
				else
				{
					photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
					photoView.loadImage(friend.getPictureId().getBytes(), (byte) 0);
					photoView.setTag(friend.getPictureId().getBytes());
					photoView.setOnClickListener(mPhotoClickListener);
				}
			}
		}

		return infoView;
	}
   }
