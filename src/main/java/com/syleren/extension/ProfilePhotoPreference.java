/*
 * Shows the profile photo from the pending setting state as the widget of a non-persisted
 * preference row, with a placeholder drawable when no photo bytes are set. Each bind decodes the
 * bytes afresh and records which array it showed. rebind repeats the bind on the view that was
 * last bound.
 */
package com.syleren.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.syleren.R;
import com.syleren.activity.settings.SettingsActivity;
import com.syleren.service.CoreServices;
import com.syleren.util.ImageUtilities;

public class ProfilePhotoPreference extends Preference
{
    /**
     * Hash of the last shown byte array, or -1 while the placeholder is shown; arrays hash by
     * identity, so only a new array changes it.
     */
    private int lastImageHashCode = -1;
    private View lastView;

    public ProfilePhotoPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.item_preference_widget_profile_photo);
        setPersistent(false);
    }
    
    public void setSettingsActivity(SettingsActivity settingsActivity) {
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        ImageView profilePhoto = (ImageView) view.findViewById(R.id.profile_photo);
        profilePhoto.setVisibility(View.VISIBLE);
        
        /* get the photo bytes */
        Bitmap bmp;
        if (CoreServices.getSettingDataManager().getNewSettingState().profilePhotoBytes != null) {
            
            // Decodes the stored bytes and passes 64 as the size for the square crop.
            bmp = ImageUtilities.scaleAndSquareCrop(BitmapFactory.decodeByteArray(
                        CoreServices.getSettingDataManager().getNewSettingState().profilePhotoBytes, 0, CoreServices.getSettingDataManager().getNewSettingState().profilePhotoBytes.length), 64);
            
            /* store the hash to remember the image */
            lastImageHashCode = CoreServices.getSettingDataManager().getNewSettingState().profilePhotoBytes.hashCode();
        } else {
            
            bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_placeholder_friend);
        
            /* store the hash to remember that we had nothing */
            lastImageHashCode = -1;
        }
        
        // When no bitmap results, the view keeps the image it already had.
        if (bmp != null) {
            profilePhoto.setImageBitmap(bmp);
        }
        
        /* remember the view ref */
        lastView = view;        
    }
    
    public void rebind()
    {
        // Requires an earlier onBindView, since lastView stays null until then.
        onBindView(lastView);
    }
    
}
