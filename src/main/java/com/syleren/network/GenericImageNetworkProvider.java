package com.syleren.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syleren.data.GenericCallbackImage;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is a singleton that is responsible for downloading image files from the network asynchronously.
 */
public class GenericImageNetworkProvider {
	/** max image size in bytes we are allowed to process */
	private static final long MAX_GENERIC_IMAGE_BYTE_SIZE  = 1024 * 1024;
	private static final String TAG = GenericImageNetworkProvider.class.getSimpleName();

	/**
	 * Passed as the second argument of handleMessage so the listener can tell a loaded image from
	 * a failure.
	 */
	public static final int MESSAGE_NETWORK_IMAGE_LOADED_SUCCESS = 0;
	public static final int MESSAGE_NETWORK_IMAGE_LOADED_FAILED = 1;
	
	/**
	 * Created eagerly when the class loads, so getImageNetworkProvider needs no locking.
	 */
	private static GenericImageNetworkProvider instance = new GenericImageNetworkProvider();
	private BlockingQueue<Runnable> requestQueue;
	private ThreadPoolExecutor pool;
	
	
	private GenericImageNetworkProvider() {
		requestQueue = new LinkedBlockingQueue<Runnable>();
		// With an unbounded queue the pool keeps to its core size of one thread; the maximum of 2
		// applies only when the queue refuses a task. Downloads therefore run one at a time, in
		// submission order.
		pool = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, requestQueue);
	}
	
	/**
	 * Gets the single instance of this class. 
	 * @return - instance
	 */
	public static GenericImageNetworkProvider getImageNetworkProvider() {
		return instance;
	}
	
	
	/**
	 * A null array queues nothing. A null entry or a null handler makes executeImageRequestAsync
	 * throw, and the URLs before it have already been queued.
	 */
	public void poolImageRequestsAsync( final String[] fileURLs, final ILptServiceListener handler) {
		if (fileURLs != null) {
			for (int i = 0; i < fileURLs.length; i++) {
				executeImageRequestAsync(fileURLs[i], handler);
			}			
		}

	}
	/**
	 * This method retrieves an image file given the specified fileUrl. It queues the download on a thread pool to
	 * asynchronously perform this action. Upon completion, it will post messages to the specified listener to inform the caller of the operation's
	 * success or failure.
	 * 
	 * @param fileUrl
	 * @param listener
	 */
	public void executeImageRequestAsync(final String fileUrl, final ILptServiceListener listener) {
		if (null == fileUrl) {
			throw new IllegalArgumentException("Image URL must not be null.");
		}
		if (null == listener) {
			throw new IllegalArgumentException("Listener must not be null.");
		}

		// Rejection happens once the executor is shut down or saturated; the listener still gets a
		// failure, but with a null payload instead of the URL.
		try { // the executor may reject the task
			pool.execute(new Runnable() {
				public void run(){

					HttpURLConnection conn = null;
					InputStream in = null;
					try {
						LoggerFactory.getLogger().print(ILogger.NETWORK_IMAGE,TAG,"fileURL=" + fileUrl,ILogger.DEBUG_INFO);
						URL imageFileUrl	= new URL(fileUrl);
						conn				= (HttpURLConnection) imageFileUrl.openConnection();
						conn.setDoInput(true);
						conn.connect();
						// getContentLength returns -1 when the server sends no length, so such
						// responses pass the size check and are decoded anyway.
						int len				= conn.getContentLength();
						if (len > MAX_GENERIC_IMAGE_BYTE_SIZE) {
							// Callbacks from worker threads are serialized on this instance, so a
							// listener never sees two results at once.
							synchronized (GenericImageNetworkProvider.this) {
								listener.handleMessage(ServiceRegistry.SERVICE_IMAGE_NETWORK_MANAGER, GenericImageNetworkProvider.MESSAGE_NETWORK_IMAGE_LOADED_FAILED, fileUrl);
							}
						} else {
							in = conn.getInputStream();
							// decodeStream returns null when the bytes are not a decodable image;
							// that null is still reported as success.
							Bitmap image = BitmapFactory.decodeStream(in);
							synchronized (GenericImageNetworkProvider.this) {
								GenericCallbackImage callbackImage = new GenericCallbackImage(fileUrl, image);
								listener.handleMessage(ServiceRegistry.SERVICE_IMAGE_NETWORK_MANAGER, GenericImageNetworkProvider.MESSAGE_NETWORK_IMAGE_LOADED_SUCCESS, callbackImage);
							}
						}

					} catch (IOException ioe) {
						LoggerFactory.getLogger().print(ILogger.NETWORK_IMAGE,TAG,"fileURL=" + fileUrl + " -- error/n" + ioe.getMessage(),ILogger.DEBUG_INFO);
						ioe.printStackTrace();
						synchronized (GenericImageNetworkProvider.this) {
							listener.handleMessage(ServiceRegistry.SERVICE_IMAGE_NETWORK_MANAGER, GenericImageNetworkProvider.MESSAGE_NETWORK_IMAGE_LOADED_FAILED, fileUrl);
						}
					} finally {
						// Closed before disconnecting so the stream is released before its
						// connection goes away.
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (conn != null) {
							try {
								conn.disconnect();
							} catch (Exception e) {
								// no op
							}
						}
					}
				}
			});	
		} catch (RejectedExecutionException e) {
			// something is very wrong with the executor... abort
			synchronized (GenericImageNetworkProvider.this) {
				listener.handleMessage(ServiceRegistry.SERVICE_IMAGE_NETWORK_MANAGER, GenericImageNetworkProvider.MESSAGE_NETWORK_IMAGE_LOADED_FAILED, null);
			}
		}
	}
}
