/*
 * Lets the user pick a profile photo from the gallery or take one with the camera, then compresses
 * it to JPEG and uploads it, or skip the step. Each button starts the matching external activity
 * and logs an analytics event tagged Login when there is no calling activity and Settings
 * otherwise. onActivityResult turns the returned image into bytes plus a rotation and sends a
 * SetProfilePicturePacket asynchronously. networkEvent receives the reply, stores the new bytes
 * and picture id on success and finishes with PHOTO_UPDATED, or hides the spinner and shows an
 * error.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.SetProfilePicturePacket;
import com.syleren.service.CoreServices;

import java.io.ByteArrayOutputStream;

public class SetProfileImageActivity extends Activity implements View.OnClickListener, ILptNetworkListener
{

	private static final int PHOTO_REQUEST_CODE 		= 1;
	/**
	 * Result code checked by LptMeSettingsActivity; it is set only after the server accepts the
	 * photo.
	 */
	public static final int PHOTO_UPDATED 				= 10;
	private static final int TAKE_PHOTO_REQUEST_CODE 	= 2;
	
	private Button mTakePhoto;
    private Button mChoosePhoto;
    private Button mMaybeLater;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        setContentView(R.layout.activity_set_profile);
        
        mTakePhoto = (Button)findViewById(R.id.take_picture);
        mTakePhoto.setOnClickListener(this);
        
        mChoosePhoto = (Button)findViewById(R.id.choose_picture);
        mChoosePhoto.setOnClickListener(this);
        
        mMaybeLater = (Button)findViewById(R.id.maybe_later);
        mMaybeLater.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) 
    {
        // finish only schedules the close, so the analytics event below is still logged.
        if(v == mMaybeLater)
        {
        	finish();
        	
        	String whence;
        	// getCallingActivity is null when this screen was started without
        	// startActivityForResult, which the events record as the login flow.
        	if(getCallingActivity() == null)// Launch from Registration 
        	{
        		whence = "Picture_Chooser_From_Login";	
            }
        	else //Launch from ME Settings 
        	{
        		whence = "Picture_Chooser_From_Settings";
        	}      
        	
        	FlurryManager.traceEvent("Picture_Chooser_Maybe_Later", 
        			FlurryManager.getMapTuple("Picture_Chooser_Calling_Page", whence));
        }
        //From gallery
        else if(v == mChoosePhoto)
        {
	        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);  
	        // Accepts any image MIME type; the result arrives under PHOTO_REQUEST_CODE.
	        photoPickerIntent.setType("image/*");  
	        startActivityForResult(photoPickerIntent, PHOTO_REQUEST_CODE);
	        
	        String whence;
        	if(getCallingActivity() == null)// Launch from Registration 
        	{
        		whence = "Picture_Chooser_From_Login";	
            }
        	else //Launch from ME Settings 
        	{
        		whence = "Picture_Chooser_From_Settings";
        	}
	        FlurryManager.traceEvent("Picture_Chooser_From_Album", 			
        			FlurryManager.getMapTuple("Picture_Chooser_Calling_Page", whence));
        }//From camera
        else if(v == mTakePhoto)
        {
        	// Without an output URI the camera app returns a small bitmap in the "data" extra,
        	// which onActivityResult reads.
        	Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        	startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        	
        	FlurryManager.traceEvent("Picture_Chooser_From_Camera", 
        			FlurryManager.getMapTuple("Picture_Chooser_Calling_Page", 
        					getCallingActivity() == null ? "Picture_Chooser_From_Login" : "Picture_Chooser_From_Settings"));	        	
        }        
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	FlurryManager.startFlurrySession(this);
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	FlurryManager.stopFlurrySession(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);  

        // Both keep their defaults when nothing usable comes back, so a cancelled pick sends
        // nothing and the camera path always sends rotation 0.
        byte[] profilePhotoBytes = null;
        int imageRotation = 0;
        
        // The intent is read only when the result is RESULT_OK.
        if(requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK) 
        {
            Uri selectedImage = intent.getData();

            String filePath = null;

            if ( selectedImage != null ) 
            {
                // Asks the media store for the file path and stored clockwise orientation of the
                // picked image; a missing URI, a failed query or no row leaves filePath null and
                // skips the upload without a message.
                String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };

                Cursor cursor = null;
                try
                {
                    cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if(cursor != null && cursor.moveToFirst())
                    {
                        filePath = cursor.getString(0);
                        imageRotation = cursor.getInt(1);
                    }
                }
                catch(Exception e)
                {
                    filePath = null;
                }
                finally
                {
                    if(cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
            if(filePath != null)
            {
                BitmapFactory.Options opts=  new BitmapFactory.Options();
                // The decoder subsamples the file instead of loading it at full size, so a large
                // photo is shrunk before compression.
                opts.inSampleSize = 5;
                opts.inScaled = true;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);            
                
                if(bitmap != null)
                {
                    ByteArrayOutputStream byteArr=new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArr);
                    profilePhotoBytes = byteArr.toByteArray();                        
                }
            }
        } 
        else if(requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK)
        {
            try 
            {
            	// A missing extras bundle or bitmap throws here, and the catch turns that into the
            	// error toast.
            	Bitmap photo = (Bitmap) intent.getExtras().get("data");      
            	ByteArrayOutputStream byteArr=new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 90, byteArr);
                profilePhotoBytes = byteArr.toByteArray();
            } 
            catch(Exception e) 
            {
                runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        Toast.makeText(SetProfileImageActivity.this, getString(R.string.registry_photo_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        
        // Converted even when nothing will be sent; e.g. a gallery orientation of 90 is sent as
        // 270.
        int counterClockwiseRotation = convertToCounterClockwise(imageRotation);
        
        if(profilePhotoBytes != null)
        {
            // The spinner stays up until networkEvent hears back; on success the screen simply
            // finishes.
            setLoadingVisibility(true);
            SetProfilePicturePacket setProfilePhoto = new SetProfilePicturePacket(profilePhotoBytes, (short)counterClockwiseRotation);
            // This activity is the listener, so the reply arrives in networkEvent.
            CoreServices.getNetworkProvider().executeRequestAsync(setProfilePhoto, this);
            
        }
    }

    
	@Override
	public void networkEvent(int message, NetworkPacket packet) 
	{
		// Other packet types are ignored. Response code 0 is success; any other code hides the
		// spinner and shows the same error as a failed camera read.
		if(packet instanceof SetProfilePicturePacket)
		{
			SetProfilePicturePacket setProfilePhoto = (SetProfilePicturePacket)packet;
			if(setProfilePhoto.responseCode == 0)
			{
			    CoreServices.getSettingDataManager().getCurrentSettingState().profilePhotoBytes = setProfilePhoto.imageBytes;
                if(CoreServices.getFriendDataManager().getMe() != null)
                {
                    // The new picture id is what LptMeSettingsActivity.populatePhotoField loads
                    // after this screen returns PHOTO_UPDATED.
                    CoreServices.getFriendDataManager().getMe().setPictureId(new Guid(setProfilePhoto.pictureID));    
                }

				setResult(PHOTO_UPDATED);				
				finish();
			}
			else
			{
				runOnUiThread(new Runnable() 
	            {
	                public void run() 
	                {
	                    setLoadingVisibility(false);
	                    Toast.makeText(SetProfileImageActivity.this, getString(R.string.registry_photo_error), Toast.LENGTH_LONG).show();
	                }
	            });
			}
		}		
	}
    
	/**
	 * Maps clockwise degrees to the counter-clockwise angle of the same turn: 90 becomes 270, 180
	 * stays 180, 270 becomes 90, and 0 or any other value becomes 0.
	 */
	private int convertToCounterClockwise(int clockwiseRotation)
	{
		int toReturn = 0;
		
		if (clockwiseRotation == 90)
        {
        	toReturn = 270;
        }
        else if (clockwiseRotation == 180)
        {
        	toReturn = 180;
        }
        else if (clockwiseRotation == 270)
        {
        	toReturn = 90;
        }
		
		return toReturn;
	}
	
    private void setLoadingVisibility(boolean visible)
    {
        ProgressBar loading = (ProgressBar)findViewById(R.id.loading);
        loading.setVisibility(visible ? View.VISIBLE : View.GONE);
   }
}
