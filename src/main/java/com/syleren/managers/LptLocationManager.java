/*
 * Keeps one process-wide manager that binds to the location service, runs a repeating refresh once
 * the service connects, and filters the service's location messages before rebroadcasting them.
 * initLocationManager must run before the service connects, because the connection callback hands
 * the static instance to the service. startLocationService binds, and the ServiceConnection stores
 * the service and starts the refresh timer. The timer calls refreshLocation, which asks the
 * service for a fix or, when none is connected, calls startLocationService. Location messages
 * return through handleMessage, where shallNotify updates the current and previous fixes and
 * decides whether the message itself or a no-update notice is broadcast.
 */
package com.syleren.managers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.service.CoreServices;
import com.syleren.service.LptLocationService;

import java.util.Timer;
import java.util.TimerTask;

public class LptLocationManager implements ILptServiceListener {
	/**
	 * Singleton created by initLocationManager; it stays null until then.
	 */
	private static LptLocationManager manager = null;
	/**
	 * The Timer runs RefreshDaemon on its own background thread, so refreshLocation can run
	 * concurrently with the main-thread connection callbacks.
	 */
	private Timer mScheduler = new Timer();
	private RefreshDaemon mRefreshDaemon;
	private boolean mIsBound = false;
	private boolean mIsBinding = false;
	/**
	 * Written by the connection callbacks and read from the timer thread, so it is volatile, and
	 * readers copy it into a local once so that a concurrent reset to null cannot fall between the
	 * null check and the call.
	 */
	protected volatile LptLocationService mLocationService;
	protected QualifiedCoordinate mCurrentLocation;
	protected QualifiedCoordinate mPrevLocation;
	protected Context mAppContext;
	private static final double LOOPT_LATITUDE = 37.384634;
	private static final double LOOPT_LONGITUDE = -122.081301;

	private static final String TAG = LptLocationManager.class
			.getSimpleName();

	private LptLocationManager(Context context) {
		mAppContext = context;
	}

	/**
	 * Synchronized so two first calls cannot build two instances; every later call returns the
	 * first instance and ignores its argument.
	 */
	public static synchronized LptLocationManager initLocationManager(
			Application mApplication) {

		if (manager == null) {
			manager = new LptLocationManager(mApplication);
		}

		return manager;
	}

	public void startLocationService() {
		// bindLocationService clears mIsBinding and the next line sets it again, so after the
		// first call the flag stays true and later calls do nothing until unbindLocationService
		// resets it.
		if (!mIsBinding){
			bindLocationService();
			mIsBinding = true;
		}
	}

	public void stopLocationService() {

		// The refresh timer is always cancelled. The service is stopped only if it had connected.
		if (mRefreshDaemon != null) {
			mRefreshDaemon.cancel();
		}
		LptLocationService service = mLocationService;
		if (service != null) {
			service.stopSelf();
		}

		unbindLocationService();
	}

	/**
	 * Returns the service's own result when it is connected; otherwise it calls
	 * startLocationService, which binds only while mIsBinding is false, and reports true.
	 */
	public boolean refreshLocation() {		
		boolean result = true;
		// location service must have been bound
		LptLocationService service = mLocationService;
		if (service != null) {				
			result = service.refreshLocation();
		} else {
			startLocationService();			
		}

		return result;
	}

	public boolean isLocationServiceLive() {
		return mLocationService != null;
	}

	public QualifiedCoordinate getMyLocation(boolean override) {
		// override only fills an empty position, and the default stays stored until a real fix
		// replaces it; for example 37.384634 * 1E5 = 3738463.4, which the int cast truncates to
		// 3738463.
		if (mCurrentLocation == null && override) {
			// fall back to a fixed default position
			mCurrentLocation = new QualifiedCoordinate(
					(int) (LOOPT_LATITUDE * 1E5),
					(int) (LOOPT_LONGITUDE * 1E5), 0);
		}

		return mCurrentLocation;
	}

	/**
	 * Replaces the current fix directly, leaving mPrevLocation and the throttle clock untouched.
	 */
	public void syncMyLocationWithMap(QualifiedCoordinate newFix){
		mCurrentLocation = newFix;
	}

	private void bindLocationService(){

		// Guards against a second bindService with the same connection object.
		if (!mIsBound){
			boolean connected = mAppContext.bindService(new Intent(mAppContext,
					LptLocationService.class), mConnection, Context.BIND_AUTO_CREATE);
			LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG, "Location Service Bounded=" + connected, ILogger.DEBUG_INFO);
			mIsBound = true;
		}

		mIsBinding = false;
		
	}
	
	private void unbindLocationService(){

		if (mIsBound){
			mAppContext.unbindService(mConnection);
			LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG, "Location Service unBounded", ILogger.DEBUG_INFO);
			mIsBound = false;
		}

		// Cleared here as well as in onServiceDisconnected, because Android does not call
		// onServiceDisconnected after a normal unbind.
		mLocationService = null;
		mIsBinding = false;

	}

	// ILptServiceListener
	public Object handleMessage(int serviceId, int msgId, Object data) {
		// update the current location
		// based on the location manager policy
		// notify the interested subscriber
		if (serviceId == ServiceRegistry.SERVICE_LOCATION) {
			// Messages are dropped unless the service is connected and in the foreground. Only a
			// broadcast under the message's own id restarts the throttle clock.
			LptLocationService service = mLocationService;
			if (service != null && service.isInForeground()) {
				if (shallNotify(msgId, data)) {
					
					CoreServices.getServiceDelegator().broadcast(
							ServiceRegistry.SERVICE_BROADCAST, msgId, data);
					lastNotifyTime = System.currentTimeMillis();
				} else {
					CoreServices.getServiceDelegator().broadcast(
							ServiceRegistry.SERVICE_BROADCAST,
							LptLocationService.MSG_LOCATION_NO_NEED_TO_UPDATE,
							data);
				}
			}
		}

		return null;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mLocationService = null;
			LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG, "location service unbound", ILogger.INFORMATION);

		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only when the binder is the service's in-process LocalBinder.
			mLocationService = ((LptLocationService.LocalBinder) service)
					.getService(manager);
			LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG, "location service bounded", ILogger.INFORMATION);

			// refresh every 15 min
			if (mRefreshDaemon != null) {
				mRefreshDaemon.cancel();
			}
			mRefreshDaemon = new RefreshDaemon();
			// First run after 100 ms, then every 15 * 60 * 1000 = 900,000 ms.
			mScheduler.schedule(mRefreshDaemon, 100, 15 * 60 * 1000);
		};
	};

	private long lastNotifyTime = 0;
	/**
	 * Throttle window of 60 * 1000 = 60,000 ms.
	 */
	private long SKIP_UPDATE_INTERVAL = 60 * 1000;

	private boolean shallNotify(int msgId, Object data) {
		// if not a geo-location update message, broadcast at most once per interval
		if (!(msgId == LptLocationService.MSG_LOCATION_UPDATE_SUCCESS
				|| msgId == LptLocationService.MSG_LOCATION_UPDATE_SUCCESS_NETWORK)) {
			// lastNotifyTime starts at 0, so the first such message always passes; a message 30 s
			// after a broadcast returns false and turns into a no-update notice.
			if ((System.currentTimeMillis() - lastNotifyTime) < SKIP_UPDATE_INTERVAL)
				return false;
			else
				return true;
		}
		
		// Success messages without coordinate data are forwarded without touching the stored
		// fixes.
		if (!(data instanceof QualifiedCoordinate))
			return true;

		// save current geo information and notify map
		mPrevLocation = mCurrentLocation;
		mCurrentLocation = (QualifiedCoordinate) data;

		// policy:
		// - no previous fix or source not higher than the previous one: always update
		// - otherwise we limit it to once per interval

		if (!(mPrevLocation == null || mCurrentLocation.source <= mPrevLocation.source ||

				(mCurrentLocation.source >= mPrevLocation.source && (System
						.currentTimeMillis() - lastNotifyTime) > SKIP_UPDATE_INTERVAL)))
			return false;

		return true;

	}

	class RefreshDaemon extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread, not the main thread.
			refreshLocation();
		}

	}

}
