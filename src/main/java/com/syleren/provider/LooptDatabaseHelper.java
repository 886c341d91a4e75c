/*
 * Creates the app's local SQLite schema of three tables (notification, friends, images), taking
 * column names from the LptProviderHelper contract classes. SQLiteOpenHelper calls onCreate when
 * the database file does not exist yet, and onUpgrade when the stored version is older than
 * DATABASE_VERSION. The upgrade path drops every table and index and rebuilds the empty schema, so
 * all local data is discarded.
 */
package com.syleren.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.provider.LptProviderHelper.FriendInfo;
import com.syleren.provider.LptProviderHelper.ImageInfo;
import com.syleren.provider.LptProviderHelper.LptNotification;

public class LooptDatabaseHelper extends SQLiteOpenHelper {
    
	private static final String TAG=LooptDatabaseHelper.class.getSimpleName();
    /**
     * Changing this file name makes the helper create a fresh, empty database under the new name.
     */
    private static final String DATABASE_NAME = "loopt.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which wipes every table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The index statements below and in onUpgrade spell "friends" and "images" literally, so
     * renaming these constants also requires editing those SQL strings.
     */
    public static final String FRIEND_TABLE_NAME="friends";
    public static final String NOTIFICATION_TABLE_NAME = "notification";
    public static final String THUMBNAIL_TABLE_NAME="images";
    
    public LooptDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// notification
    	db.execSQL("CREATE TABLE "+NOTIFICATION_TABLE_NAME+" ("
    			+ LptNotification._ID + " INTEGER PRIMARY KEY,"
    			+ LptNotification.TYPE + " INTEGER,"
    			+ LptNotification.TIME_STAMP + " INTEGER,"
    			+ LptNotification.CONTENT + " BLOB"
    			+ ");");
    	
    	// friends
        db.execSQL("CREATE TABLE "+FRIEND_TABLE_NAME+" ("
                + FriendInfo._ID + " INTEGER PRIMARY KEY,"
                + FriendInfo.WEBID + " BLOB,"
                + FriendInfo.FIRST_NAME + " TEXT,"
                + FriendInfo.LAST_NAME + " TEXT,"
                + FriendInfo.PHONE + " INTEGER UNIQUE,"
                + FriendInfo.CURRENT_LATITUDE + " INTEGER,"
                + FriendInfo.CURRENT_LONGITUDE + " INTEGER,"
                + FriendInfo.CURRENT_FIX_QUALITY + " INTEGER,"
                + FriendInfo.CURRENT_LOCATION + " TEXT,"
                + FriendInfo.CURRENT_LOCATION_TIMESTAMP + " INTEGER,"
                + FriendInfo.LAST_SHARE_TEXT + " TEXT,"
                + FriendInfo.LAST_SHARE_LATITUDE + " INTEGER,"
                + FriendInfo.LAST_SHARE_LONGITUDE + " INTEGER,"
                + FriendInfo.LAST_SHARE_FIX_QUALITY + " INTEGER,"
                + FriendInfo.LAST_SHARE_TIMESTAMP + " INTEGER,"
                + FriendInfo.DISTANCE + " INTEGER,"
                + FriendInfo.PROFILE_PHOTO_ID + " BLOB,"
                + FriendInfo.PROFILE_PHOTO + " BLOB,"
                + FriendInfo.CREATED_DATE + " INTEGER,"
                + FriendInfo.MODIFIED_DATE + " INTEGER"
                + ");");
        // Indexes for lookups by phone and by profile photo id.
        db.execSQL(String.format("CREATE INDEX friendsPhoneIdx ON friends(%s ASC)", FriendInfo.PHONE));
        db.execSQL(String.format("CREATE INDEX friendsProfilePhotoIdIdx ON friends(%s ASC)", FriendInfo.PROFILE_PHOTO_ID)); 
    
        // images
        db.execSQL(
        		"CREATE TABLE "+THUMBNAIL_TABLE_NAME
        		+" (" + ImageInfo._ID + " INTEGER PRIMARY KEY,"
        		+ ImageInfo.pictureId + " TEXT UNIQUE,"
        		+ ImageInfo.picture + " BLOB"
            + ");");
        db.execSQL(String.format("CREATE INDEX imageIndex ON images(%s ASC)", ImageInfo.pictureId));
    }

    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LoggerFactory.getLogger().print(
        		ILogger.DATABASE, 
        		TAG,
        		"Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data", ILogger.INFORMATION);
        
        // IF EXISTS lets each drop succeed even when that table or index is absent, so the upgrade
        // works on any prior schema state.
        db.execSQL("DROP TABLE IF EXISTS "+FRIEND_TABLE_NAME);
        db.execSQL("DROP INDEX IF EXISTS friendsPhoneIdx");
        db.execSQL("DROP INDEX IF EXISTS friendsProfilePhotoIdIdx");
        db.execSQL("DROP TABLE IF EXISTS "+THUMBNAIL_TABLE_NAME);
        db.execSQL("DROP INDEX IF EXISTS imageIndex");
        db.execSQL("DROP TABLE IF EXISTS "+NOTIFICATION_TABLE_NAME);
        
        // Rebuilds the current schema, so every upgrade ends with empty tables.
        onCreate(db);
    }
 
}
