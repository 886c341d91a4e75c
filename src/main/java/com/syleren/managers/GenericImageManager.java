package com.syleren.managers;

import android.graphics.Bitmap;

import com.syleren.data.GenericCallbackImage;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.GenericImageNetworkProvider;
import com.syleren.util.ImageUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class Generic Image Manager class is responsible as a proxy class for loading
 * generic images (which includes map of pois) from the network or the cache.
 */
public class GenericImageManager implements ILptServiceListener {

  private static final String TAG = GenericImageManager.class.getSimpleName();

  /** Bitmap image proxy objects maximum count */
  public static final int MAX_IMAGE_CACHE = 20;

  public static final String LOOPT_MAP_THUMBNAIL_URL = "http://maps.example/app/m/map.ashx?lat=%f&lon=%f&w=90&h=90&r=12&t=1&m=0";
  public static int MAP_THUMBNAIL_SIZE = 50;

  public static final String LOOPT_MAP_URL_BASE = "http://maps.example/app/m/map.ashx";

  public static final GenericImageManager instance = new GenericImageManager();

  /** Generic image cache */
  private Map<String, Bitmap> genericImageCache = new LinkedHashMap<String, Bitmap>(MAX_IMAGE_CACHE, 0.8f, true) {
    private static final long serialVersionUID = -8584027302580362666L;

    /**
     * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
      // Access-order map: once a put pushes the size past MAX_IMAGE_CACHE, the least recently read
      // or written url is dropped, so the cache holds at most 20 bitmaps.
      return this.size() > MAX_IMAGE_CACHE;
    }
  };

  /**
   * Callback database which is consist of list of pending generic image
   * callbacks.
   */
  List<GenericImageCallback> genericCallbackList;

  /**
   * @return Singleton instance.
   */
  public static final GenericImageManager getGenericImageManager() {
    return instance;
  }

  /**
   * Default constructor.
   */
  private GenericImageManager() {
    genericCallbackList = Collections.synchronizedList(new ArrayList<GenericImageCallback>());
    // The thumbnail size follows ImageManager's current default height. Values that
    // initialization() sets later are not picked up.
    MAP_THUMBNAIL_SIZE = ImageManager.DEFAULT_IMAGE_HEIGHT;
  }

  /**
   * A method to get the generic Bitmap image object with the file url. Please
   * register the callback for retrieving the DataProxy object after the Bitmap
   * image be retrieve.
   * 
   * @return A DataProxy holding the cached Bitmap, or waiting for the network.
   */
  public DataProxy getGenericImage(String fileUrl, ILptServiceListener listener) {
    GenericImageCallback imageCallback = new GenericImageCallback(fileUrl, listener);
    DataProxy dp = new DataProxy(DataProxy.DATA_TYPE_PICTURE, null, imageCallback);
    Bitmap cached;
    synchronized (this) {
      cached = genericImageCache.get(fileUrl);
    }
    if (cached != null) {
      // Get Image from cache
      dp.data = cached;
      dp.setStatus(DataProxy.STATUS_CACHE_DATA_READY);
    } else {
      dp.setStatus(DataProxy.STATUS_LOADING);
      dp.data = null;
      addGenricImageCallback(imageCallback);

      // Get Image from network
      GenericImageNetworkProvider.getImageNetworkProvider().executeImageRequestAsync(fileUrl, this);
    }
    return dp;
  }

  /**
   * A method to handle callback message.
   * 
   * @param serviceID - the ID of the service.
   * @param messageID - the ID of the message.
   * @param data - the data object that comes with the message: a
   *          GenericCallbackImage on success, otherwise the requested url.
   * @return Always null.
   */
  @Override
  public Object handleMessage(int serviceID, int messageID, Object data) {
    if (serviceID == ServiceRegistry.SERVICE_IMAGE_NETWORK_MANAGER) {
      if (messageID == 0 && data instanceof GenericCallbackImage) {
        GenericCallbackImage cbi = (GenericCallbackImage) data;
        try {
          // Only map thumbnails are scaled to MAP_THUMBNAIL_SIZE square and given rounded corners.
          // Other urls are cached as downloaded.
          if (cbi.fileUrl.startsWith(LOOPT_MAP_URL_BASE) && cbi.image != null) {
            Bitmap resizeImage = ImageUtilities.scaleAndRotate(cbi.image, MAP_THUMBNAIL_SIZE, MAP_THUMBNAIL_SIZE, 0);
            Bitmap roundImage = ImageUtilities.getRoundedCornerBitmap(resizeImage);
            cbi.image = (roundImage);
          }
          // Listeners are notified before the bitmap is cached. If scaling throws, the catch
          // notifies with null and nothing is cached.
          notifyGenericImageCallbacks(cbi.fileUrl, cbi);
          updateGenericImageCache(cbi.fileUrl, cbi.image);
        } catch (Exception e) {
          // A null image still removes the matching pending callback, so a failed request never
          // leaves a stale entry behind.
          notifyGenericImageCallbacks(cbi.fileUrl, null);
        }
      } else {
        // Any other message on service 200 is read as a failure carrying the requested url. Data
        // that is not a String makes this cast throw.
        String fileUrl = (String) data;
        notifyGenericImageCallbacks(fileUrl, null);
      }
    }
    return null;
  }

  /**
   * A helper method to update the image cache for generic images.
   * 
   * @param fileUrl - the file server url of the image.
   * @param image - the downloaded Bitmap image.
   */
  public synchronized void updateGenericImageCache(String fileUrl, Bitmap image) {
    if (image != null) {
      genericImageCache.put(fileUrl, image);
    }
  }

  /**
   * A method to add generic image callback structure to the list.
   * @param newCallback - the new callback object.
   */
  private void addGenricImageCallback(GenericImageCallback newCallback) {
    // A repeat request from the same listener for the same url registers once, though a network
    // request is still sent for it.
    if (!genericCallbackList.contains(newCallback)) {
      genericCallbackList.add(newCallback);
    }
  }

  /**
   * A method to remove generic image callback structure to the list.
   * @param callbackToRemove - the new callback object to be removed.
   */
  private void removeGenericImageCallback(GenericImageCallback callbackToRemove) {
    genericCallbackList.remove(callbackToRemove);
  }

  /**
   * This method will notify the first pending callback registered for the
   * same file url if the image is found, and remove it from the list.
   * 
   * @param fileUrl - the file URL of the image that is being retrieve.
   * @param callbackImage - the Generic callback object.
   */
  private void notifyGenericImageCallbacks(String fileUrl, GenericCallbackImage callbackImage) {
    synchronized (genericCallbackList) {

      for (GenericImageCallback f : genericCallbackList) {
        // Urls match case-insensitively, the same way GenericImageCallback.equals compares them.
        if (fileUrl.equalsIgnoreCase(f.fileUrl)) {
          if (callbackImage != null) {
            // This is not a thread safe call, use message dispatcher!!
            f.listener.handleMessage(ServiceRegistry.SERVICE_IMAGE_MANAGER, ImageManager.MSG_IMAGE_LOADED, callbackImage);
          }
          // Only the first matching callback is notified and removed. Other listeners waiting on
          // the same url stay pending, and each gets a request of its own.
          removeGenericImageCallback(f);
          // The return right after the removal keeps the for-each iterator from running over a
          // list it just changed.
          return;
        }
      }
    }
  }

  /**
   * This is a method to remove all the callback objects in the list.
   */
  public void removeAllCallback() {
    genericCallbackList.clear();
  }

  /**
   * This method will release all the callbacks.
   */
  public void releaseResource() {
    removeAllCallback();
  }

  /**
   * Class GenericImageCallback contains informations for future callbacks.
   */
  private class GenericImageCallback {
    /** Url of the image to decide uniqueness */
    String fileUrl;

    /**
     * Instance of the listener attached by the interested interface listener to
     * be notified when the loading of the current image packet is completed.
     */
    ILptServiceListener listener;

    /**
     * A constructor that builds the GenericImage Callback object that contains
     * the image url of the image.
     * 
     * @param fileUrl - the url of the image file.
     * @param listener - the listener to be notified.
     */
    public GenericImageCallback(String fileUrl, ILptServiceListener listener) {
      this.fileUrl = fileUrl;
      this.listener = listener;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      } else if (o instanceof GenericImageCallback) {
        GenericImageCallback key = (GenericImageCallback) o;
        // Listener identity, not equals, separates callbacks. hashCode uses only fileUrl, which is
        // case-sensitive while equals is not.
        return fileUrl.equalsIgnoreCase(key.fileUrl) && listener == key.listener;
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return fileUrl.hashCode();
    }
  }
}
