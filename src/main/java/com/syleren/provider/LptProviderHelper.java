package com.syleren.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Helper for the loopt {@link android.content.ContentProvider}.
 */
public class LptProviderHelper {
    private LptProviderHelper() {
    }
    
    /**
     * Must match the authority inside every CONTENT_URI string below and the provider's manifest
     * entry.
     */
    public  static final String AUTHORITY ="com.syleren.provider";

    /**
     * Column names for the friends table. _ID comes from BaseColumns and is the INTEGER PRIMARY
     * KEY.
     */
    public static final class FriendInfo implements BaseColumns {
        private FriendInfo() {
		}

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.syleren.provider/friends");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.loopt.friend";

        /**
         * The mime type of a single item.
         */
        public static final String COTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.loopt.friend";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "modified DESC";

        /**
         * Web ID
         */
        public static final String WEBID = "friend_id";
        
        /**
         * User First Name
         */
        public static final String FIRST_NAME = "first_name";

        /**
         * User Last Name
         */
        public static final String LAST_NAME = "last_name";

        /**
         * User Phone Number
         */
        public static final String PHONE = "phone";

        /**
         * User current latitude
         */
        public static final String CURRENT_LATITUDE = "current_latitude";
        
        /**
         * User current longitude
         */
        public static final String CURRENT_LONGITUDE = "current_longitude";       

        /**
         * User current fix quality
         */
        public static final String CURRENT_FIX_QUALITY = "current_fix_quality";
        
        /**
         * Stored as TEXT, unlike the numeric latitude and longitude columns.
         */
        public static final String CURRENT_LOCATION="current_location";

        /*
         * Timestamp of the user's current location
         */
        public static final String CURRENT_LOCATION_TIMESTAMP="current_loc_timestamp";
        
        /**
         * Last share message
         */
        public static final String LAST_SHARE_MESSAGE = "last_share_message";
        
        /**
         * Last share location (address)
         */
        public static final String LAST_SHARE_LOCATION = "last_share_location";

        /**
         * User last share latitude
         */
        public static final String LAST_SHARE_LATITUDE = "last_share_latitude";
        
        /**
         * User last share longitude
         */
        public static final String LAST_SHARE_LONGITUDE = "last_share_longitude";        

        /**
         * User last share fix quality
         */
        public static final String LAST_SHARE_FIX_QUALITY = "share_fix_quality";      
        
        /**
         * The timestamp for last share
         */
        public static final String LAST_SHARE_TIMESTAMP = "last_share_timestamp";
        
        /*
         * The column name for the last share text from the server
         */
        public static final String LAST_SHARE_TEXT = "last_share";
        
        /*
         * the estimated distance to the me user.
         */
        public static final String DISTANCE = "distance";
        
        /*
         * Profile Photo ID
         */
        public static final String PROFILE_PHOTO_ID = "profile_photo_id";
        /**
         * Photo bytes are stored inline as a BLOB. PROFILE_PHOTO_ID is indexed to look a row up by
         * photo.
         */
        public static final String PROFILE_PHOTO = "profile_photo";
        
        /**
         * The timestamp for when the friend record was created
         */
        public static final String CREATED_DATE = "created";

        /**
         * The timestamp for when the friend record was last modified
         */
        public static final String MODIFIED_DATE = "modified";
    }
    
    
   /**
    * Column names for the images table. pictureId maps to the UNIQUE "guid" column, so inserting
    * an existing guid violates the constraint.
    */
   public  static final class ImageInfo implements BaseColumns{
		
	   private ImageInfo(){}

		/**
         * Picture ID
         */
        public static final String pictureId = "guid";
        public static final String picture = "picture";
	   
   }
   
   /**
    * Column names for the notification table. CONTENT is a BLOB and TIME_STAMP an INTEGER.
    */
   public static final class LptNotification implements BaseColumns{
	   
	   	private LptNotification(){}
	   
	   	public static final String TYPE = "type";
	   	public static final String TIME_STAMP = "time_stamp";
	   	public static final String CONTENT = "content";
   }
}
