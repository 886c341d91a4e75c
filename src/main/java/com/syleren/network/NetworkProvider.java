/*
 * Runs request packets over the network, either on the caller's thread through executeRequest or
 * on a pausable worker pool through executeRequestAsync, and frames outgoing packets into a binary
 * payload. A static two-slot array holds the shared provider instances, which getInstance builds
 * once with a transport subclass chosen by platform version. The async path calls executeRequest,
 * then reads the packet's responseCode to decide whether to ask the invalid-session listener
 * before notifying the caller's listener. Listener delivery and cancelRequest both lock the
 * provider instance, so a request cancelled before delivery is never reported.
 */
package com.syleren.network;

import android.app.Activity;

import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.util.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class NetworkProvider{
		
	/**
	 * Indexes into the providers array, passed as serverIndex to getInstance.
	 */
	public static final int LOOPT_NETWORK_PROVIDER = 0;
	public static final int IMAGE_PROVIDER = 1;
	
	protected UserState mUserState;
	protected InvalidSessionListener invalidSessionListener;
	/**
	 * Set while the pool is paused. Async tasks that get a -2 response then skip the
	 * invalid-session listener but still notify their own listener. It is volatile because worker
	 * threads read it while another thread writes it.
	 */
	private volatile boolean skipInvalidSession = false;
	private static final String TAG = NetworkProvider.class.getSimpleName();
	private static NetworkProvider[] providers;
	private BlockingQueue<Runnable> requestQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Because the work queue is unbounded, ThreadPoolExecutor never grows past the two core
	 * threads, and further tasks wait in the queue.
	 */
	private PausableThreadPoolExecutor pool = new PausableThreadPoolExecutor(2, 10, 5, TimeUnit.SECONDS, requestQueue);
	
	/**
	 * Gets the NetworkProvider instance
	 * @param userState
	 * @param config
	 * @param serverIndex
	 * @return
	 */
	
	public synchronized static NetworkProvider getInstance(UserState userState, ServerConfig config, int serverIndex) {
		// Only the first call builds the providers, using that call's config and userState. Later
		// calls return the cached instances whatever arguments they pass. serverIndex must be 0 or
		// 1, or the array access throws.
		if(providers == null) {
			providers  = new NetworkProvider[2];
			// Both slots get separate instances that point at the same server URL.
			for(int i = 0;i <= 1;i++) {
				if(DeviceInfo.isVersionHigherThanFroyo()) {
					NetworkProvider newProvider = new HttpClientNetworkProvider2(config.getServerURL(), userState);
					providers[i] = newProvider;
					LoggerFactory.getLogger().print(ILogger.NETWORK, TAG,  "[2.2+] Adding Network Provider", ILogger.INFORMATION);
				}
				else {
					NetworkProvider newProvider = new HttpClientNetworkProvider(config.getServerURL(), userState);
					providers[i] = newProvider;
					LoggerFactory.getLogger().print(ILogger.NETWORK, TAG,  "[<2.2] Adding Network Provider", ILogger.INFORMATION);
				}
			}
		}
		return providers[serverIndex];
	}
	
    /**
     * Pushes the new URL to every cached provider through the static array, not only to this
     * instance. An exception from one provider's setUrl is dropped, so the remaining providers are
     * still updated. Does nothing before getInstance has run.
     */
    public void updateServerConfig(ServerConfig config){
		if(providers != null){
			for(int i = 0 ;i<providers.length;i++){
				NetworkProvider nProvider = providers[i];
				try {
					LoggerFactory.getLogger().print(ILogger.NETWORK, TAG, "SwitchServer="+config.getServerURL(), ILogger.INFORMATION);
					nProvider.setUrl(config.getServerURL());
				} catch (Exception e) {
				}
			}
		}
	}
	
	public abstract void setUrl(String url);
	public abstract URI getServerURI();	
	public abstract void executeRequestImpl(NetworkPacket request) throws IOException;
	
	/**
	 * Pausing does not stop tasks that are already running. It only holds each worker in
	 * beforeExecute until resume, so queued tasks stay queued and newly started ones block before
	 * running.
	 */
	class PausableThreadPoolExecutor extends ThreadPoolExecutor{
	  private boolean isPaused;
	  private ReentrantLock pauseLock = new ReentrantLock();
	  private Condition unpaused = pauseLock.newCondition();
	 
	  public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
	      long keepAliveTime, TimeUnit unit,
	      BlockingQueue<Runnable> workQueue) {
	    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	  }
	 
	  @Override
	  protected void beforeExecute(Thread t, Runnable r) {
	    super.beforeExecute(t, r);
	    pauseLock.lock();
	    try {      
	      while (isPaused) unpaused.await();
	    } catch (InterruptedException ie) {
	      // Restores the interrupt flag instead of swallowing it. The task then runs even though
	      // the pool may still be paused.
	      t.interrupt();
	    } finally {
	      pauseLock.unlock();
	    }
	  }
	 
	  public  void pause() {
	    pauseLock.lock();
	    try {
	      isPaused = true;
	    } finally {
	      pauseLock.unlock();
	    }
	  }
	 
	  public void resume() {
	    pauseLock.lock();
	    try {
	      isPaused = false;
	      // Wakes every worker parked in beforeExecute, since any number may be waiting.
	      unpaused.signalAll();
	    } finally {
	      pauseLock.unlock();
	    }
	  }
	}

	/**
	 * Pause the thread pool
	 */
	public void pauseThreadPoolExecutor(){
		if(pool != null){
			pool.pause();
			skipInvalidSession = true;
			LoggerFactory.getLogger().print(ILogger.NETWORK, TAG,
						"Thread Pool Executor is Paused...skipInvalidSession="+skipInvalidSession, ILogger.INFORMATION);
		}
	}
	
	/**
	 * Resume the thread pool
	 */
	public void resumeThreadPoolExecutor(){
		if(pool != null){
			pool.resume();
			skipInvalidSession = false;
			LoggerFactory.getLogger().print(ILogger.NETWORK, TAG,
						"Thread Pool Executor is Resumed...skipInvalidSession="+skipInvalidSession, ILogger.INFORMATION);
		}
	}
	
	/**
	 * Execute a network request
	 * @param aRequest
	 * @throws IOException 
	 */
	public void executeRequest(NetworkPacket aRequest) throws IOException{
		// With no network the packet gets -3 and a user-facing message. No exception is thrown,
		// neither beforeExecute nor the transport is called, and no timing is logged.
		if(!mUserState.isNetworkAvailable()){
			aRequest.responseCode = -3;
			aRequest.responseMessage = "There was a network error. Please check your connection and try again.";
		}
		else{
			long startTime = System.currentTimeMillis();
			try {
				// Lets the packet prepare itself with this provider before the subclass sends it.
				aRequest.beforeExecute(this);
				try{
					executeRequestImpl(aRequest);
				}
				catch(IOException e){
					e.printStackTrace();
					throw(e);
				}
				catch(Exception e){
					e.printStackTrace();
					throw(new IOException("ERROR: "+e));
				}
					
			}
			catch (Exception e) {
				// Any failure marks the packet -1 and is rethrown as IOException, so responseCode
				// is -1 whenever this method throws.
				aRequest.responseCode = -1;
				LoggerFactory.getLogger().logException(ILogger.NETWORK, TAG, e, "Error executing request '"+ aRequest.packetID +"'");
				if(e instanceof IOException){
					throw ((IOException)e);
				}
				else
					throw new IOException("ERROR"+e);				
			} finally {
				// Runs on success and on failure, but logs elapsed time only for -2 and -1, and
				// other codes are not logged. For example, a start at 1000 and a stop at 1250 logs
				// 250ms.
				long stopTime = System.currentTimeMillis();
				switch(aRequest.responseCode){
				case -2: // invalid session
					LoggerFactory.getLogger().print(ILogger.NETWORK, TAG,
							"Got INVALID_SESSION response for request '"+ aRequest.packetID +"' in "+ (stopTime - startTime) +"ms", ILogger.INFORMATION);
					break;
				case -1: // error
					LoggerFactory.getLogger().print(ILogger.NETWORK, TAG,
							"Got ERROR response for request '"+ aRequest.packetID +"' in "+ (stopTime - startTime) +"ms | Error Message="+aRequest.responseMessage+"|Error ID="+aRequest.responseErrorIDString, ILogger.INFORMATION);
					break;
				}
			}
		}
	}
	
	/**
	 * Each packet is queued separately with the same listener. A null entry makes
	 * executeRequestAsync throw and stops the loop, leaving the earlier packets queued.
	 */
	public void poolRequestsAsync(NetworkPacket[] request, ILptNetworkListener aListener){
		if(request != null){
			for(int i = 0;i<request.length;i++){
				executeRequestAsync(request[i], aListener);
			}
		}
	}
	
	/**
	 * Asynchronously execute a network request in a separate thread. 
	 * A listener will be called when the request is finished. 
	 * @param request
	 * @param listener
	 */
	public void executeRequestAsync(final NetworkPacket request, final ILptNetworkListener listener){
		executeRequestAsync(request, listener, false, null);
	}
	
	/**
	 * Asynchronously execute a network request in a separate thread. 
	 * A listener will be called when the request is finished. 
	 * If the callbackOnUiThread flag is set to true, the listener will be called on the UI thread.
	 * @param request
	 * @param listener
	 * @param callbackOnUiThread
	 * @param callbackActivity
	 */
	public void executeRequestAsync(final NetworkPacket request, final ILptNetworkListener listener, final boolean callbackOnUiThread, final Activity callbackActivity){
			// Checked on the caller's thread, so bad arguments fail at once instead of inside a
			// worker.
			if(request == null)
				throw new IllegalArgumentException("Request must not be null.");
			if(listener == null)
				throw new IllegalArgumentException("Listener must not be null.");
			if(callbackOnUiThread && callbackActivity == null)
				throw new IllegalArgumentException("Callback activity most not be null if the callback should come on the UI thread.");
			
			try{
				pool.execute(new Runnable(){

					@Override
					public void run() {
						// Exceptions are only printed. The outcome is read from responseCode,
						// which executeRequest has already set to -1 or -3 on failure.
						try {
							executeRequest(request);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						
						boolean shouldCallListener = true; 
						
						// A -2 response asks the invalid-session listener first, and if it returns
						// true the caller's listener is not called at all. Without an
						// invalid-session listener, -2 is passed on like any other code.
						if(-2 == request.responseCode && invalidSessionListener != null) {
							if (!skipInvalidSession){
								shouldCallListener = !invalidSessionListener.sessionIsInvalid();
							}
							else{
								LoggerFactory.getLogger().print(ILogger.NETWORK, TAG, "Skip Invalid Session="+request.packetID, ILogger.INFORMATION);
							}
						}
						if (shouldCallListener) {
							if(callbackOnUiThread){
								// The cancellation check happens when the posted runnable runs on
								// the UI thread. A cancel issued between posting and running
								// therefore still suppresses the callback.
								callbackActivity.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										// Locks the provider to pair with cancelRequest. The
										// listener runs while holding this lock, so other
										// synchronized calls on this provider, cancelRequest
										// included, wait until it returns.
										synchronized(NetworkProvider.this){
											if(request.isCancelled == false){
												listener.networkEvent(request.responseCode, request);
											}	
										}
			
									}					
								});
							}
							else{
								synchronized(NetworkProvider.this){
									if(request.isCancelled == false){
										listener.networkEvent(request.responseCode, request);
									}	
								}
							}
						}
					}
				});
			}
			catch(RejectedExecutionException e){
				// When the pool refuses the task, the packet is reported as -3 at once on the
				// caller's thread, even if a UI-thread callback was requested.
				request.responseCode = -3;
				request.responseMessage = "There was a network error. Please check your connection and try again.";
				synchronized(NetworkProvider.this){
					if(request.isCancelled == false){
						listener.networkEvent(request.responseCode, request);
					}	
				}
			}
	}
	
	/**
	 * Cancel an asynchronous request. 
	 * This call is synchronized with listener callbacks, so a cancelled request will not
	 * have its listener called afterwards.
	 */
	public synchronized void cancelRequest(NetworkPacket request){
		// Only sets the flag. A request already sent is not aborted; its result is just not
		// delivered.
		request.isCancelled = true;		
	}
	
	/**
	 * Process the response input stream from the network
	 * @param in
	 * @param request
	 * @throws IOException 
	 */
	public void processResponse(InputStream in, NetworkPacket request) throws IOException{
		// The packet reads its own response and returns the code. Closing the DataInputStream also
		// closes the underlying stream.
		DataInputStream din = new DataInputStream(in);
		byte responseCode = request.deserializeResponseFromStream(din);
		
		request.responseCode = responseCode;
		
		din.close();
		
	}
	
	/**
	 * Same as the stream version, but reads from an in-memory buffer.
	 */
	public void processResponse(byte[] payload, NetworkPacket request) throws IOException{
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
		byte responseCode = request.deserializeResponseFromStream(din);
		
		request.responseCode = responseCode;
		
		din.close();
		
	}
	
	public void setInvalidSessionListener(InvalidSessionListener aListener)
	{	
		invalidSessionListener = aListener;
	}
	
	/**
	 * Header layout, all big-endian: int 450, MCC short, carrier short, maker and model as
	 * modified-UTF-8 strings each with a two-byte length, platform short, the cell session written
	 * with write(), then short 1.
	 */
	protected byte[] getHeaderArray(NetworkPacket request) throws IOException{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeInt(450);
		dout.writeShort(mUserState.getMcc());
		dout.writeShort(mUserState.getCarrierCode());	
		dout.writeUTF(mUserState.getHandetMaker());
		dout.writeUTF(mUserState.getDeviceModel());
		dout.writeShort(mUserState.getPlatform());
		dout.write(mUserState.getCellSession());
		dout.writeShort(1);
		
		return bout.toByteArray();
	}
	
	protected byte[] getFullRequestPayload(NetworkPacket request) throws IOException{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		
		try {

			// If an IOException occurs here, nothing has been written yet, so the method logs and
			// returns an empty array instead of throwing.
			byte[] packetContents = getRequestPayload(request); 

			// Framing is short 4, then the int length of header plus packet, then those bytes. For
			// a 20-byte header and a 30-byte packet the result is 2 + 4 + 50 = 56 bytes.
			dout.writeShort(4);
			dout.writeInt(packetContents.length);
			dout.write(packetContents);
			
		} catch (IOException e) {
			LoggerFactory.getLogger().logException(ILogger.NETWORK, TAG,  e, "getFullRequestPayLoad");
		}
 
		return bout.toByteArray();
	}
	
	// Header followed by the serialized packet
	protected byte[] getRequestPayload(NetworkPacket request) throws IOException {
		byte[] headerData = getHeaderArray(request);
		byte[] requestData = request.serializePacketToStream();
		// Allocates exactly the combined length, and the packet bytes start at offset
		// headerData.length.
		byte[] totalRequest = new byte[headerData.length + requestData.length];
		System.arraycopy(headerData, 0, totalRequest, 0, headerData.length);
		System.arraycopy(requestData, 0, totalRequest, headerData.length, requestData.length);
		return totalRequest;
	}

}
