package com.syleren.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.ServerConfig;
import com.syleren.network.packets.GetEventImagePacket;
import com.syleren.network.packets.GetPicturePacket;
import com.syleren.network.packets.GetPoiImagePacket;
import com.syleren.service.CoreServices;
import com.syleren.util.ImageUtilities;
import com.syleren.util.LptUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Class Image Manager class is responsible as a proxy class for loading images
 * (profile, place and event images) from the network, the cache or the
 * database. It is responsible as a server request query processor.
 */
public class ImageManager implements ILptNetworkListener {

  public static final String TAG = ImageManager.class.getSimpleName();

  /** Size of the icon drawable in pixels */
  public static int DEFAULT_IMAGE_WIDTH = 60;

  /** Height of the icon drawable in pixels */
  public static int DEFAULT_IMAGE_HEIGHT = 60;
  
  public static int MINI_THUMBNAIL_SIZE = 40;

  /** Bitmap image proxy objects maximum count */
  public static final int MAX_IMAGE_CACHE = 30;

  public static final int DB_PURGE_THRESHOLD = 5;

  public static final byte CROP_TO_FILL = 1;

  public static final byte SCALE_TO_FIT = 0;

  public static final int MSG_IMAGE_LOADED = 99;

  public static final int MSG_IMAGE_NON_AVAILABLE = 7;

  public static final byte IMAGE_TYPE_PLACE = 1;

  public static final byte IMAGE_TYPE_PROFILE = 0;

  public static final byte IMAGE_TYPE_EVENT = 2;

  /** Bitmap image placeholder for profile icon. (Non-thread safe) */
  public static Bitmap DEFAULT_PROFILE_ICON;

  /** Bitmap image placeholder for place icon. (Non-thread safe) */
  public static Bitmap DEFAULT_PLACE_ICON;

  public static Bitmap DEFAULT_EVENT_ICON;

  /** Application context */
  private Context mContext = null;

  /** Image request network handler */
  private NetworkProvider mLooptImageNetworkHandler;

  /** SQL connection handler */
  SQLiteDatabase db;

  /**
   * PreparedStatement for updating image in the SQL database. (Non-thread safe)
   */
  SQLiteStatement updateImageStmt;

  /** PreparedStatement for inserting a new image into the SQL database. */
  SQLiteStatement insertImageStmt;

  /** PreparedStatement for deleting an image from the SQL database. */
  SQLiteStatement deleteImageStmt;

  /** A queue used to implement purge the bitmap image objects in the cache */
  PriorityQueue<ImageKey> imagePagingQueue = new PriorityQueue<ImageKey>();

  /** A list of all the image ids to be purged. */
  private ArrayList<ImageKey> dbPurgeList = new ArrayList<ImageKey>();

  /**
   * Loopt image cache. A LinkedHashMap will iterate in the order with least
   * recently used entries are last so that image can be removed from the least
   * recently used order.
   */
  private Map<ImageKey, Bitmap> looptImageCache = new LinkedHashMap<ImageKey, Bitmap>(MAX_IMAGE_CACHE, 0.8f, true) {
    private static final long serialVersionUID = -1078464892846843826L;

    /**
     * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<ImageKey, Bitmap> eldest) {
      return size() > MAX_IMAGE_CACHE;
    }
  };

  /**
   * Look up an arraylist if some message is left for retrieving soon after the
   * image is retrieved from the network.
   */
  List<LooptImageCallback> looptImageCallbackList;

  /**
   * A Default Constructor for the imageManager object. It sets up the
   * necessary internal structure and the image network handler.
   * 
   * @param context - the application context.
   * @param state - the UserState object containing all the informations of
   *          current logged in user state.
   */
  public ImageManager(Context context, UserState state) {
    mContext = context;
    looptImageCallbackList = Collections.synchronizedList(new ArrayList<LooptImageCallback>());
    mLooptImageNetworkHandler = NetworkProvider.getInstance(state, ServerConfig.getCurrentServerConfig(), NetworkProvider.IMAGE_PROVIDER);
  }

  public void initialization() {
    DEFAULT_PROFILE_ICON = ImageUtilities.getRoundedCornerBitmap(BitmapFactory.decodeResource(
        mContext.getResources(), R.drawable.ic_placeholder_friend));
    DEFAULT_PLACE_ICON = ImageUtilities.getRoundedCornerBitmap(BitmapFactory.decodeResource(mContext.getResources(),
        R.drawable.ic_placeholder_place));
    DEFAULT_IMAGE_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.photo_size);
    DEFAULT_IMAGE_HEIGHT = DEFAULT_IMAGE_WIDTH;
    MINI_THUMBNAIL_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.small_thumbnail_size);

    /* Obtain the shared DB handle */
    db = CoreServices.getLooptDatabase();

    /* Compile the update prepared statement */
    updateImageStmt = db.compileStatement("UPDATE images SET picture = ?" + "WHERE guid = ?");

    /* Compile the insert prepared statement */
    insertImageStmt = db.compileStatement(String.format("INSERT INTO images (guid, picture) VALUES (?, ?)"));
    deleteImageStmt = db.compileStatement(String.format("DELETE FROM images WHERE %s = ?", "guid"));

    Thread thread = new Thread(new Runnable() {
      public void run() {
        initializeImageCache();
      }
    });
    thread.start();
  }

  /**
   * A method to get the Bitmap image object with the picture Id. Please
   * register the callback for retrieving the DataProxy object after the Bitmap
   * image be retrieve.
   * 
   * @param pictureId - the id associated with the image.
   * @param pictureType - the type of the image, 0: loopter, 1: poi, 2: event
   * @return A DataProxy holding the Bitmap image or waiting for it.
   */
  public DataProxy getImage(byte[] pictureId, byte pictureType, ILptServiceListener listener) {
    return getImage(pictureId, pictureType, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT, listener);
  }

  /**
   * A method to get the Bitmap image object with the picture Id. Please
   * register the callback for retrieving the DataProxy object after the Bitmap
   * image be retrieve.
   * 
   * @param pictureId - the id associated with the image.
   * @param pictureType - the type of the image, 0: loopter, 1: poi, 2: event
   * @param requestWidth - the maximum image width (in device independent pixel)
   * @param requestHeight - the maximum image height (in device independent
   *          pixel)
   * @param listener - the listener to be notified when the image is loaded.
   * @return A DataProxy holding the Bitmap image or waiting for it.
   */
  public DataProxy getImage(byte[] pictureId, byte pictureType, int requestWidth, int requestHeight,
      ILptServiceListener listener) {
    LooptImageCallback imageCallback = new LooptImageCallback(pictureId, listener);
    DataProxy dp = new DataProxy(DataProxy.DATA_TYPE_PICTURE, null, imageCallback);
    // A null or empty Guid never reaches the cache or the network. Status 2 hands back the profile
    // placeholder, whatever pictureType is.
    if (pictureId == null || LptUtil.areByteArraysEqual(pictureId, Guid.EMPTY.getBytes())) {
      dp.setStatus(DataProxy.STATUS_READY);
      dp.data = ImageManager.DEFAULT_PROFILE_ICON;
    } else {
      ImageKey key = new ImageKey(pictureId, requestWidth, requestHeight);
      // Cache keys include the requested size, so the same picture at 60x60 and 40x40 takes two
      // entries.
      boolean cached;
      Bitmap cachedImage = null;
      synchronized (this) {
        cached = looptImageCache.containsKey(key);
        if (cached) {
          cachedImage = looptImageCache.get(key);
        }
      }
      if (cached) {
        // Get Image from cache
        dp.data = cachedImage;
        dp.setStatus(DataProxy.STATUS_CACHE_DATA_READY);
      } else {
        byte[] imageBytes = null;
        // Only default-width images are stored in the database, so any other size goes from a
        // cache miss straight to the network.
        if (requestWidth == DEFAULT_IMAGE_WIDTH) {
          // Get Image from Database
          imageBytes = getImageFromDatabase(key);
        }
        if (imageBytes != null) {
          Bitmap tmpBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
          dp.data = tmpBitmap;
          dp.setStatus(DataProxy.STATUS_CACHE_DATA_READY);
          // Bitmaps decoded from the database are cached under the requested key, although their
          // real size may differ.
          updateImageCache(key, tmpBitmap);
        } else {
          // Get Image from network
          dp.setStatus(DataProxy.STATUS_LOADING);
          dp.data = null;

          // The callback is registered before the request goes out, so a fast network reply still
          // finds a listener to notify.
          addLooptImageCallback(imageCallback);
          getImageFromNetwork(key, pictureType);
        }
      }
    }
    return dp;
  }

  /**
   * A helper method to update the image cache. Once the paging queue grows
   * past the cache size, the polled keys are collected and purged from the
   * database in batches.
   * 
   * @param id - the key of the image to be added to the cache.
   * @param image - the decoded Bitmap image.
   */
  public synchronized void updateImageCache(ImageKey id, Bitmap image) {
    // The LinkedHashMap drops its own eldest entry past MAX_IMAGE_CACHE, apart from the paging
    // queue, so the two can disagree.
    looptImageCache.put(id, image);

    // Queue the image
    imagePagingQueue.add(id);

    // The paging queue is ordered by pictureId, not by age, so poll() evicts the smallest id. It
    // does not evict the least recently used one. Keys that were polled wait in dbPurgeList.
    if (imagePagingQueue.size() > MAX_IMAGE_CACHE) {
      ImageKey idToRemove = imagePagingQueue.poll();
      dbPurgeList.add(idToRemove);
      // Database rows are deleted in batches of DB_PURGE_THRESHOLD (5) keys, so one delete runs
      // for every five evictions past 30.
      if (dbPurgeList.size() >= DB_PURGE_THRESHOLD) {
        try {
          removeImagesFromDatabase();
        } catch (Exception ex) {
          LoggerFactory.getLogger().logException(ILogger.IMAGE_MANAGER, TAG, ex, ex.getMessage());
        }
      }
    }
  }

  /**
   * A method to add loopt image callback structure to the list.
   * 
   * @param newCallback - the new callback object.
   */
  private void addLooptImageCallback(LooptImageCallback newCallback) {
    if (!looptImageCallbackList.contains(newCallback)) {
      looptImageCallbackList.add(newCallback);
    }
  }

  /**
   * A method to remove loopt image callback structure to the list.
   * 
   * @param callbackToRemove - the new callback object to be removed.
   */
  private void removeLooptImageCallback(LooptImageCallback callbackToRemove) {
    looptImageCallbackList.remove(callbackToRemove);
  }

  /**
   * A method to clear all loopt image callbacks.
   */
  public void removeAllCallback() {
    looptImageCallbackList.clear();
  }

  /**
   * This method will release all the callbacks.
   */
  public void releaseResource() {
    removeAllCallback();
  }

  /**
   * This method will notify the first pending callback registered for the
   * same picture id if the image is found, and remove it from the list.
   * 
   * @param requestedPictureId - the picture id of the retrieved image.
   * @param imageBytes - the image bytes that is downloaded.
   */
  private void notifyLooptImageCallbacks(byte[] requestedPictureId, byte[] imageBytes) {
    synchronized (looptImageCallbackList) {

      for (LooptImageCallback f : looptImageCallbackList) {
        // Only the first callback whose picture id matches is notified and removed. The return
        // keeps iteration off the changed list.
        if (LptUtil.areByteArraysEqual(f.pictureId, requestedPictureId)) {
          // Empty or null bytes, or a null listener, only clear the pending callback. The listener
          // gets no failure message.
          if (imageBytes != null && imageBytes.length != 0 && f.listener != null) {
            // This is not a thread safe call, use message dispatcher!!
            f.listener.handleMessage(ServiceRegistry.SERVICE_IMAGE_MANAGER, ImageManager.MSG_IMAGE_LOADED,
                new LooptCallbackImage(f.pictureId, imageBytes)
              );
          }
          removeLooptImageCallback(f);
          return;
        }
      }
    }
  }

  /**
   * Load the stored images from the database into the cache.
   */
  private void initializeImageCache() {
    Cursor c = null;
    try {

      c = db.query("images", new String[] {
          "guid", "picture"
      }, null, null, null, null, null);

      // Rows are read in whatever order the query gives. The reversed counter only limits the
      // count to numRows.
      c.moveToFirst();
      int numRows = c.getCount();
      if (numRows > 0) {
        for (int i = numRows - 1; i >= 0; i--) {
          String guid = c.getString(0);
          byte[] pictureId = LptUtil.hexStringToByteArray(guid);
          byte[] imgData = c.getBlob(1);
          Bitmap tmpBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
          // Keys take the decoded bitmap's real size. They match getImage only when that size
          // equals the requested size.
          if (tmpBitmap != null) {
            updateImageCache(new ImageKey(pictureId, tmpBitmap.getWidth(), tmpBitmap.getHeight()), tmpBitmap);
          }
          c.moveToNext();
        }
      }
      c.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
  }

  /**
   * Request a packet to the be fetched from the network server for a request
   * picture.
   * 
   * @param key - the key of the image to be requested.
   * @param pictureType - the type of the image that was requested.
   */
  private void getImageFromNetwork(ImageKey key, byte pictureType) {
    switch (pictureType) {
    case ImageManager.IMAGE_TYPE_EVENT: {
      // Event and place requests send the key's size. Profile requests crop to fill through a
      // batch packet that holds one id.
      GetEventImagePacket epiPacket = new GetEventImagePacket(key.width, key.height, new Guid(key.pictureId));
      mLooptImageNetworkHandler.executeRequestAsync(epiPacket, this);
      break;
    }
    case ImageManager.IMAGE_TYPE_PLACE: {
      GetPoiImagePacket gpiPacket = new GetPoiImagePacket(key.width, key.height, 1, new Guid(key.pictureId));
      mLooptImageNetworkHandler.executeRequestAsync(gpiPacket, this);
      break;
    }
    case ImageManager.IMAGE_TYPE_PROFILE: {
      GetPicturePacket gpPacket = new GetPicturePacket(new byte[][] {
        key.pictureId
      }, key.width, key.height, ImageManager.CROP_TO_FILL);
      mLooptImageNetworkHandler.executeRequestAsync(gpPacket, this);
      break;
    }
    default:
      break;
    }
  }

  /** Handles the image packets returned from the network. */
  @Override
  public void networkEvent(int eventType, NetworkPacket retPacket) {
    if (retPacket instanceof GetPicturePacket) {
      GetPicturePacket gpRetPacket = (GetPicturePacket) retPacket;
      // A profile packet may carry several ids. Each is cached, stored and notified by index, so
      // imageRawData must line up with picturesToRequestIDs.
      int pictureCount = gpRetPacket.picturesToRequestIDs.length;

      if (eventType == 0) {
        for (int i = 0; i < pictureCount; i++) {
          Guid pictureID = new Guid(gpRetPacket.picturesToRequestIDs[i]);

          updateCacheAndDatabase(pictureID, gpRetPacket.imageRawData[i], gpRetPacket.maxWidth, gpRetPacket.maxHeight);
          this.notifyLooptImageCallbacks(gpRetPacket.picturesToRequestIDs[i], gpRetPacket.imageRawData[i]);
        }
      } else {
        // On failure every requested id still clears its pending callback, with null data.
        for (int i = 0; i < pictureCount; i++) {
          this.notifyLooptImageCallbacks(gpRetPacket.picturesToRequestIDs[i], null);
        }
      }

    } else if (retPacket instanceof GetPoiImagePacket) {
      GetPoiImagePacket gpiCallbackImage = (GetPoiImagePacket) retPacket;
      // Place and event failures clear their pending callbacks with null data, as profile
      // failures do.
      if (eventType == 0 && gpiCallbackImage.pictures.length > 0) {
        updateCacheAndDatabase(gpiCallbackImage.poiId, gpiCallbackImage.pictures[0], gpiCallbackImage.maxWidth,
            gpiCallbackImage.maxHeight);
        // update listeners
        this.notifyLooptImageCallbacks(gpiCallbackImage.poiId.getBytes(), gpiCallbackImage.pictures[0]);
      } else {
        this.notifyLooptImageCallbacks(gpiCallbackImage.poiId.getBytes(), null);
      }
    } else if (retPacket instanceof GetEventImagePacket) {
      GetEventImagePacket geiCallbackImage = (GetEventImagePacket) retPacket;
      if (eventType == 0 && (geiCallbackImage.picture != null) && geiCallbackImage.picture.length > 0) {
        updateCacheAndDatabase(geiCallbackImage.eventId, geiCallbackImage.picture, geiCallbackImage.maxWidth,
            geiCallbackImage.maxHeight);
        // update listeners
        this.notifyLooptImageCallbacks(geiCallbackImage.eventId.getBytes(), geiCallbackImage.picture);
      } else {
        this.notifyLooptImageCallbacks(geiCallbackImage.eventId.getBytes(), null);
      }
    }

  }

  private void updateCacheAndDatabase(Guid pictureID, byte[] imageRawData, int maxWidth, int maxHeight) {
    if (imageRawData != null && imageRawData.length != 0) {

      Bitmap tmpBitmap = BitmapFactory.decodeByteArray(imageRawData, 0, imageRawData.length);
      updateImageCache(new ImageKey(pictureID.getBytes(), maxWidth, maxHeight), tmpBitmap);
      // Only default-width images are persisted, to match the width check in getImage.
      if (maxWidth == DEFAULT_IMAGE_WIDTH) {
        InsertOrUpdateImageInDatabase(pictureID, imageRawData);
      }
    }
  }

  private void insertImageInDatabase(Guid pictureID, byte[] imageRawData) throws Exception {
    if (imageRawData == null || pictureID == null) {
      return;
    }
    try {

      // Attempt to safely insert the image
      db.beginTransaction();

      // Guids are stored as hex strings. The same conversion is used in every query so lookups
      // match.
      insertImageStmt.bindString(1, LptUtil.byteArrayToHexString(pictureID.getBytes()));

      /* Bind the image byte array to statement */
      insertImageStmt.bindBlob(2, imageRawData);

      /* Insert the image */
      insertImageStmt.execute();

      db.setTransactionSuccessful();

    } catch (SQLException ex) {
      ex.printStackTrace();
      LoggerFactory.getLogger().logException(ILogger.DATABASE, TAG, ex, "insertImageInDatabase");
    } finally {
      db.endTransaction();
    }

  }

  private void updateImageInDatabase(Guid userGuid, byte[] imageRawData) throws Exception {
    if (imageRawData == null || userGuid == null) {
      return;
    }

    try {
      // Attempt to safely update the image
      db.beginTransaction();

      /* Bind the image byte array to statement */
      updateImageStmt.bindBlob(1, imageRawData);

      updateImageStmt.bindString(2, LptUtil.byteArrayToHexString(userGuid.getBytes()));

      /* Update the image */
      updateImageStmt.execute();

      db.setTransactionSuccessful();

    } catch (SQLException ex) {
      ex.printStackTrace();
      LoggerFactory.getLogger().logException(ILogger.DATABASE, TAG, ex, "updateImageInDatabase");
    } finally {
      db.endTransaction();
    }

  }

  private byte[] getImageFromDatabase(ImageKey key) {
    byte[] imageBytes = null;

    Cursor c = null;
    try {

      c = db.query("images", new String[] {
          "guid", "picture"
      }, "guid = ?", new String[] {
        LptUtil.byteArrayToHexString(key.pictureId)
      }, null, null, null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        int numRows = c.getCount();
        for (int i = numRows - 1; i >= 0; i--) {
          // Only the last row's blob is kept if several rows share a guid.
          c.getString(0);
          imageBytes = c.getBlob(1);
          c.moveToNext();
        }
      }
      c.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
    return imageBytes;
  }

  private boolean findImageInDatabase(Guid pictureID, byte[] imageRawData) {
    boolean found = false;
    if (pictureID == null || imageRawData == null) {
      return false;
    }
    Cursor c = null;
    try {
      c = db.query("images", new String[] {
        "guid"
      }, "guid = ?", new String[] {
        LptUtil.byteArrayToHexString(pictureID.getBytes())
      }, null, null, null);

      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        int numRows = c.getCount();
        for (int i = numRows - 1; i >= 0; i--) {
          c.getString(0);
          c.moveToNext();
        }
        // imageRawData is not compared with the stored row. It only has to be non-null for the
        // lookup to run.
        found = true;
      }
      c.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
    return found;
  }

  private void removeImagesFromDatabase() throws Exception {
    try {
      /* Attempt to safely remove the images */

      db.beginTransaction();
      StringBuilder where = new StringBuilder();
      String[] whereArgs = new String[dbPurgeList.size()];
      for (int i = 0; i < dbPurgeList.size(); i++) {
        ImageKey key = dbPurgeList.get(i);
        whereArgs[i] = LptUtil.byteArrayToHexString(key.pictureId);
        // one placeholder per guid
        where.append(i == 0 ? "?" : ",?");
      }
      db.delete("images", "guid IN (" + where.toString() + ")", whereArgs);

      db.setTransactionSuccessful();

      // The list is cleared only after a successful delete. On failure the keys stay and are
      // retried at the next eviction.
      dbPurgeList.clear();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }

  private void InsertOrUpdateImageInDatabase(Guid pictureID, byte[] imageRawData) {
    try {
      // The existence check and the write run in separate transactions, so they are not atomic
      // with each other.
      if (findImageInDatabase(pictureID, imageRawData)) {
        updateImageInDatabase(pictureID, imageRawData);
      } else {
        insertImageInDatabase(pictureID, imageRawData);
      }
    } catch (Exception ex) {
      LoggerFactory.getLogger().logException(ILogger.IMAGE_MANAGER, TAG, ex, ex.getMessage());
    }
  }

  /**
   * Class Image key contains informations for internal image cache.
   */
  public class ImageKey implements Comparable<ImageKey> {

    /** Picture Guid to decide uniqueness */
    byte[] pictureId;
    int width;
    int height;

    /**
     * A constructor that builds the image key from the picture id and the
     * image size.
     * 
     * @param gid - the picture id of the associated image.
     * @param width - the image width.
     * @param height - the image height.
     */
    public ImageKey(byte[] gid, int width, int height) {
      pictureId = gid;
      this.width = width;
      this.height = height;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else if (o instanceof ImageKey) {
        ImageKey key = (ImageKey) o;
        return LptUtil.areByteArraysEqual(pictureId, key.pictureId) && width == key.width && height == key.height;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      // Hash starts at 7, then r = r*3 + byte for each byte. It mixes in width*7 and height*13, to
      // agree with equals on content and size.
      int i = 0;
      int r = 7;
      while (i < this.pictureId.length) {
        r = r * 3 + pictureId[i];
        i++;
      }
      return 7 * width + r + 13 * height;
    }

    @Override
    public int compareTo(ImageKey another) {
      // Ordering compares ids only, as signed big-endian integers. Keys that differ only in size
      // compare as 0 here although equals is false.
      return another == this ? 0 : new BigInteger(pictureId).compareTo(new BigInteger(another.pictureId));
    }

  }

  /**
   * Class Loopt Image Callback contains informations for future callbacks.
   */
  private class LooptImageCallback {

    /** Picture Guid to decide uniqueness */
    byte[] pictureId;

    /**
     * Instance of the listener attached by the interested interface listener to
     * be notified when the loading of the current image packet is completed.
     */
    ILptServiceListener listener;

    /**
     * A constructor that builds the loopt image Callback object that contains
     * the picture id of the image and a listener.
     * 
     * @param pictureId - the picture id of the associated image.
     * @param listener - an Instance of the listener attached by the interested
     *          interface listener to be notified when the loading of the
     *          current image packet is completed.
     */
    public LooptImageCallback(byte[] pictureId, ILptServiceListener listener) {
      this.pictureId = pictureId;
      this.listener = listener;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      } else if (o instanceof LooptImageCallback) {
        LooptImageCallback key = (LooptImageCallback) o;
        // Identity of the listener plus id content decide duplicates. There is no hashCode, so
        // only list lookups rely on this.
        return LptUtil.areByteArraysEqual(pictureId, key.pictureId) && listener == key.listener;
      } else {
        return false;
      }
    }
  }

  public class LooptCallbackImage {
    public byte[] pictureId;
    public byte[] imageByte;

    public LooptCallbackImage(byte[] pid, byte[] imageByte) {
      this.pictureId = pid;
      this.imageByte = imageByte;
    }
  }
}
