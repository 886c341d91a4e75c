/*
 * Builds the map pop-up for a journal entry marker. The constructor captures the current user's
 * LptFriend once, and bindJournalEntryView uses it to decide whether the entry is the user's own.
 * That method then resolves the author and fills the author photo, message, location and time. An
 * attached picture opens the image viewer through the Activity stored by getInfoView.
 */
package com.syleren.data.map;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.syleren.R;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.journal.JournalEntry;
import com.syleren.extension.LptImageView;
import com.syleren.managers.ImageManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class JournalOverlayItem extends LptOverlayItem
{
	private Activity mOwnerActivity;
	public boolean isLately;
	private LptFriend me;
	
	public JournalOverlayItem(GeoPoint point, String title, String snippet, Object cookie, boolean isLately)
	{
		super(point, title, snippet, cookie);
		this.isLately=isLately;
		// Captured once per item, so the own-entry checks below compare against the user as known
		// when the item was created.
		me=CoreServices.getFriendDataManager().getMe();
	}

	@Override
	public View getInfoView(Activity owner)
	{
		mOwnerActivity = owner;
		LayoutInflater mInflater = LayoutInflater.from(owner);
		View journalView = mInflater.inflate(R.layout.item_journal_entry, null);

		if (cookie instanceof JournalEntry)
		{
			bindJournalEntryView(journalView, (JournalEntry)cookie);
		}
		return journalView;
	}


	/**
	 * Requires the entry's text and locationDescription to be non-null, since their lengths are
	 * read without checks.
	 */
	public void bindJournalEntryView(final View view, JournalEntry toDisplay)
	{
		TextView journalUsername = ((TextView)view.findViewById(R.id.comment_author));
		TextView journalMessage = ((TextView)view.findViewById(R.id.status_message));
		TextView journalMessageAtLocationMap = ((TextView)view
		                .findViewById(R.id.location_message_map));

		TextView journalMessageAtLocation = ((TextView)view.findViewById(R.id.location_message));
		TextView journalNumberComments = ((TextView)view.findViewById(R.id.number_comments));
		TextView journalMessageTimestamp = ((TextView)view.findViewById(R.id.status_message_time));

		LptImageView journalImage = ((LptImageView)view.findViewById(R.id.journal_photo));

		LptImageView userImageView = (LptImageView)view.findViewById(R.id.author_photo);
		
		// Setups
		journalMessage.setSingleLine(true);
		journalMessage.setEllipsize(TextUtils.TruncateAt.END);
		userImageView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);

		boolean isMe = false;
		boolean isFacebook = false;
		LptFriend friend;
		// A non-zero FBjournalId marks a Facebook entry, which is matched to the user by Facebook
		// id; other entries are looked up by authorWebId and compared with the user through
		// equals.
		if(toDisplay.FBjournalId!=0){
		    isFacebook = true;
		    if(toDisplay.FBFriendID==me.getFacebookId()){
		        isMe = true;
		        friend = me;
		    } else {
		        friend = CoreServices.getFriendDataManager().findMatchingFacebookFriend(toDisplay.FBFriendID);
		    }		    
		} else {
        	friend = CoreServices.getFriendDataManager().findMatchingFriend(toDisplay.authorWebId);
        	isMe = me.equals(friend);
		}

        // The user, non-Facebook authors and unknown authors use the stored picture id at
        // mini-thumbnail size, keeping the default icon when there is none; known Facebook friends
        // load their picture URL.
        if(isMe || !isFacebook || friend==null){
            if(friend!=null && friend.getPictureId()!=null){
                userImageView.loadImage(friend.getPictureId().getBytes(),
                                (byte) 0,
                                ImageManager.MINI_THUMBNAIL_SIZE, 
                                ImageManager.MINI_THUMBNAIL_SIZE);
                userImageView.setVisibility(View.VISIBLE);
            }                        
        } else {
            userImageView.loadGenericImage(friend.getPictureUrl());
            userImageView.setVisibility(View.VISIBLE);
        }
		
		view.findViewById(R.id.friend_type_image).setVisibility(isFacebook?View.VISIBLE:View.GONE);		
		
		String authorName;		
		if(isMe){
		    authorName = view.getResources().getString(R.string.journal_you);
		}else{
		    authorName = toDisplay.getAuthorName();
		}
		
		// Non-empty text is shown after a said label. Otherwise a non-blank picture id shows the
		// shared-photo text, and if neither applies the entry reads as a check-in listing tagged
		// Facebook friends.
		if (toDisplay.text.length()>0)
		{
			
	            journalUsername.setText(view.getResources().getString(R.string.journal_said, authorName));
			journalMessage.setText(toDisplay.text);
		}
		else if (!LptUtil.isBlankGUID(toDisplay.pictureId))
		{
	                journalUsername.setText(authorName);
			journalMessage.setText(R.string.journal_shared_photo_overlay);
		}
		else
		{
			// Present as checkin
		        journalUsername.setText(authorName);
			if(isFacebook && toDisplay.taggedFBFriends!=null){
			        journalMessage.setText(view.getResources().getString(R.string.journal_checked_in_overlay, 
			                        CoreServices.getFriendDataManager().getTaggedFBFriendList(toDisplay.taggedFBFriends)));
			}
			else
			{
			        journalMessage.setText(view.getResources().getString(R.string.journal_checked_in_overlay, 
	                        CoreServices.getFriendDataManager().getTaggedFBFriendList(toDisplay.taggedFBFriends)));
			}
		}
		// The list-style location line and the comment count are always hidden in the pop-up; only
		// the map-specific location line can show.
		journalMessageAtLocation.setVisibility(View.GONE);
		if (toDisplay.locationDescription.length()!=0)
		{
            journalMessageAtLocationMap.setVisibility(View.VISIBLE);
			journalMessageAtLocationMap.setText("@" + toDisplay.locationDescription);
		}
		else
			journalMessageAtLocationMap.setVisibility(View.GONE);

		journalNumberComments.setVisibility(View.GONE);

		long locationTimestamp = toDisplay.timestamp;

		// A zero or negative timestamp shows an empty time instead of a formatted date.
		if (locationTimestamp <= 0)
		{
			journalMessageTimestamp.setText("");
		}
		else
		{
			journalMessageTimestamp.setText(LptUtil
					.getFormatDateTime(locationTimestamp));
		}
		final byte[] pictureID = toDisplay.pictureId;
		// Clearing the tag and listener first keeps a view bound before from holding an earlier
		// entry's click handler when this entry has no picture.
		journalImage.setTag(null);
		journalImage.setOnClickListener(null);

		if ((pictureID == null) || LptUtil.isBlankGUID(pictureID))
		{
			journalImage.setVisibility(View.GONE);
		}
		else
		{
			journalImage.setVisibility(View.VISIBLE);
			journalImage.loadImage(pictureID, (byte) 0);

			// The click opens the viewer with the picture id captured when the view was bound,
			// using image type 0.
			journalImage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Intent intent = new Intent("android.intent.action.loopt.image.display");
					intent
							.putExtra("image_id",
									pictureID);
					intent
							.putExtra(
									"image_type",
									(byte) 0);
					mOwnerActivity.startActivity(intent);
				}
			});

		}
	}
}
