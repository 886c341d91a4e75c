/*
 * Builds the map pop-up for a place marker from the R2PlaceItem held in cookie, showing its
 * thumbnail, name, category and street. Tapping the pop-up opens the place detail screen and
 * tapping the thumbnail opens the image viewer. Both go through the Activity saved by getInfoView,
 * and both log the same analytics event.
 */
package com.syleren.data.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.syleren.R;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptImageView;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;

public class PlaceOverlayItem extends LptOverlayItem
{
	private Activity mOwnerActivity;
	public PlaceOverlayItem(GeoPoint point, String title, String snippet, Object cookie)
	{
		super(point, title, snippet, cookie);
	}
	
	private View.OnClickListener mPhotoClickListener = new View.OnClickListener()
	{
		public void onClick (View v)
		{
			if (cookie instanceof R2PlaceItem)
			{
				R2PlaceItem mPlace = (R2PlaceItem)cookie;
	
				// Only places with a non-empty thumbnail URL open the viewer, which receives the
				// place id with image type 1 instead of the 0 used for people.
				if (mPlace.ThumbnailUrl.length() > 0)
				{
					Intent intent = new Intent("android.intent.action.loopt.image.display");
					intent.putExtra("image_id", mPlace.Id.getBytes());
					intent.putExtra("image_type", (byte) 1);
					mOwnerActivity.startActivity(intent);					
					
					FlurryManager.traceEvent("Map_Load_Place_Details");
				}
			}
		}
	};
	
	private View.OnClickListener mInfoWindowOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (cookie instanceof R2PlaceItem)
			{
				R2PlaceItem place = (R2PlaceItem)cookie;

				Intent intent = new Intent("android.intent.action.loopt.place_detail");
				intent.putExtra("place_id", place.Id.getBytes());
				mOwnerActivity.startActivity(intent);
				
				FlurryManager.traceEvent("Map_Load_Place_Details");
			}
		}
	};
	
	
	@Override
	public View getInfoView(Activity owner)
	{
        mOwnerActivity = owner;
        LayoutInflater mInflater = LayoutInflater.from(owner);
        View infoView = mInflater.inflate(R.layout.item_places_map_profile, null);
        infoView.setOnClickListener(mInfoWindowOnClickListener);

		if (cookie instanceof R2PlaceItem)
		{
			R2PlaceItem mPlace = (R2PlaceItem)cookie;
			
			LptImageView eventImage = (LptImageView)infoView.findViewById(R.id.place_photo);
			// The default place icon is set before the URL load so the slot shows an icon before
			// the thumbnail is requested.
			eventImage.setImageBitmap(ImageManager.DEFAULT_PLACE_ICON);
			eventImage.loadGenericImage(mPlace.ThumbnailUrl);
			eventImage.setOnClickListener(mPhotoClickListener);			
			
			TextView placeNameView = (TextView)infoView.findViewById(R.id.place_name);
			placeNameView.setText(mPlace.Name);
			// Forced to black, a single line and an end ellipsis so long names fit the pop-up.
			placeNameView.setTextColor(Color.BLACK);
			placeNameView.setSingleLine(true);
			placeNameView.setEllipsize(TextUtils.TruncateAt.END);
			
			TextView placeCategoryView = (TextView)infoView.findViewById(R.id.place_category);
			placeCategoryView.setText(mPlace.getCategoryAsString());
		    
			TextView placeAddrView = (TextView)infoView.findViewById(R.id.place_address);
			placeAddrView.setText(mPlace.Street);
			
			TextView cityStateView = (TextView)infoView.findViewById(R.id.place_city_state);
			// Only the street is shown; the city and state line is always hidden here.
			cityStateView.setVisibility (View.GONE);
		}
		
		return infoView;
	}
		
}
