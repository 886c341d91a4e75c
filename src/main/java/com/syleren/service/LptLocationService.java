/*
 * Fetches a device location and reports it to the server and to one bound UI listener. onStart, or
 * a bound client, calls refreshLocation, which posts a message to a private HandlerThread. There
 * updateLocation checks connectivity and preferences through disableRefresh, then registers
 * network and, with the UI in the foreground, GPS listeners and arms a TimeoutWatchDog on the
 * Timer; with no provider listening it falls back to CellIDService. Listener fixes go through
 * sendLocation, which either only notifies the listener or pools update and refresh packets via
 * saveLocation, whose results return through networkEvent and end the round in resetServiceState.
 * The waiting flags, isLocationUpdated and the foreground flag are shared by the handler thread,
 * the Timer thread and these callbacks.
 */
package com.syleren.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.syleren.LooptApplication;
import com.syleren.R;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.managers.SessionManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.ServerConfig;
import com.syleren.network.packets.AndroidLocationUpdatePacket;
import com.syleren.network.packets.GetLocationRefreshPacket;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs as a started or bound service, and implements ILptNetworkListener so saveLocation can pass
 * itself as the callback for the pooled packets.
 */
public class LptLocationService extends Service implements
        ILptNetworkListener {
    private static final String TAG = LptLocationService.class.getSimpleName();

    private UserState mUserState;

    private LocationManager mLocManager;

    private ConnectivityManager mConnManager;

    private volatile NetworkProvider mNetworkProvider;

    // Schedulers, timer, looper and message handler
    private volatile ServiceHandler mServiceHandler;

    /**
     * The handler built on this looper runs every updateLocation, so refresh rounds run one after
     * another on that single thread.
     */
    private volatile Looper mServiceLooper;

    /**
     * True from the GPS requestLocationUpdates call until stopGpsLocationListener clears it;
     * together with the other waiting flags it gates refreshLocation and isDoneListening.
     */
    private volatile boolean isWaitingForGpsLocation = false;

    private volatile boolean isWaitingForNetworkLocation = false;

    private volatile boolean isWaitingForVZLocation = false;

    /**
     * Set when a fix is shown or the server accepts an update; resetServiceState reads it to
     * decide whether to report failure and then clears it for the next round.
     */
    private volatile boolean isLocationUpdated = false;

    /**
     * The watchdog for the current round; it is replaced each time listeners are registered and
     * cancelled when a result ends the round early.
     */
    private TimerTask mTimeoutWatchDog;

    /**
     * One Timer thread runs both the notification-hiding task and the watchdogs; after onDestroy
     * cancels it, schedule throws IllegalStateException.
     */
    private Timer mScheduler = new Timer();

    // service & cell service and session manager
    private SessionManager mSessionManager;

    private CellIDService mCellIDService = null;

    // variables that are used to control location update logic
    private boolean isUIRunninginForeground = false;

    /**
     * Cached from the locationRefreshEnable preference in disableRefresh; networkEvent writes that
     * preference from a refresh reply, so a new value takes effect on the next round.
     */
    private boolean isShareEnabled = true;

    /**
     * The single listener set through LocalBinder.getService; notifyListener drops messages while
     * it is null.
     */
    private ILptServiceListener mServiceListener = null;

    // Service message ids
    public static final int MSG_LOCATION_UPDATE_SUCCESS = 90;

    public static final int MSG_LOCATION_UPDATE_SUCCESS_NETWORK = 91;

    public static final int MSG_LOCATION_UPDATE_FAILED = 92;

    public static final int MSG_LOCATION_NO_NEED_TO_UPDATE = 93;

    // Configuration
    private static final float LOCATION_ACCURACY_THRESHOLD = 500.0f; // meters

    /**
     * 60000 ms after the listeners are registered the watchdog ends the round and, if nothing
     * arrived, reports failure.
     */
    private static final long MAX_TIME_WAIT_FOR_LOCATION = 60 * 1000;

    /**
     * 3600000 ms; sendLocation drops a fix whose timestamp is older, so a fix taken 59 minutes ago
     * is sent and one from 61 minutes ago is ignored.
     */
    private static final long MAX_GPS_AGE = 1 * 60 * 60 * 1000; // 1 hour

    /**
     * Fixed id so the start notification can be cancelled both by the timer task and in onDestroy.
     */
    private static final int LOOPT_NOTIFICATION_ID = 98765;

    /**
     * Minimum interval handed to requestLocationUpdates; each listener removes itself after its
     * first fix anyway.
     */
    private static final int MIN_TIME_INTERVAL = 1000; // milliseconds

    private static final String WAKELOCK_KEY = "LOC_SERVICE";

    /**
     * Static and nulled in onDestroy, which is why the timer task and showNotification check it
     * for null.
     */
    private static NotificationManager mNotificationManager;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Created lazily in acquirePowerLock and not reference-counted, so a single release frees it
     * however many times acquire ran.
     */
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder; the client supplies its listener through
        // getService.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Collaborators are fetched once here and used later from the handler thread, the Timer
        // thread and listener callbacks.
        mUserState = UserState.getCurrentState(this);
        mNetworkProvider = NetworkProvider.getInstance(mUserState,
                ServerConfig.getCurrentServerConfig(), NetworkProvider.LOOPT_NETWORK_PROVIDER);
        mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mCellIDService = new CellIDService(this);

        // we really don't care which thread to process this service request
        HandlerThread handlerThread = new HandlerThread("MessengerHandler");
        // The thread must be started before getLooper returns a usable Looper for the handler.
        handlerThread.start();
        mServiceLooper = handlerThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // register session manager
        mSessionManager = new SessionManager(mNetworkProvider);

        // register Notification Manager
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // showing
        String tickerTxt = getText(R.string.loopt_service_start_notification)
                .toString();
        // Shown once each time the service is created; the task below removes it.
        showNotification(tickerTxt);

        // hide notification after 5 seconds
        mScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(LOOPT_NOTIFICATION_ID);
                }
            }
        }, 5000L);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // refresh location
        super.onStart(intent, startId);
        // Each start command asks for a round; it is skipped while an earlier round is still
        // waiting on a provider.
        refreshLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Quitting the looper drops any refresh message still queued. Listeners registered earlier
        // are removed and the timer thread is stopped here.
        mScheduler.cancel();
        stopGpsLocationListener();
        stopNetworkLocationListener();
        mServiceLooper.quit();

        if (mCellIDService != null) {
            mCellIDService.shutdown();
            mCellIDService = null;
        }

        // Cancel the persistent notification.
        mNotificationManager.cancel(LOOPT_NOTIFICATION_ID);
        // Cleared after the cancel, so a hiding task that fires later finds null and does nothing.
        mNotificationManager = null;

        // Frees the wake lock in case it is still held when the service stops.
        releasePowerLock();
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification(String tickerText) {
        // Does nothing once the manager is null, for example after onDestroy.
        if (mNotificationManager != null) {
            CharSequence title = getText(R.string.loopt_service_notifcation_title);

            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification(
                    R.drawable.ic_loopt_notification, tickerText, System
                            .currentTimeMillis());

            // The PendingIntent to launch our activity if the user selects this
            // notification
            Intent notificationIntent = new Intent(this, RootActivity.class);
            // CLEAR_TOP brings an existing RootActivity forward and finishes the activities above
            // it instead of stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(this, title, tickerText,
                    contentIntent);

            // Send the notification.
            // The fixed id is used later to cancel it.
            mNotificationManager.notify(LOOPT_NOTIFICATION_ID, notification);
        }
    }

    /** Advanced Features */
    private void acquirePowerLock() {
        if (mWakeLock == null) {
            // A partial wake lock keeps the CPU running while the screen may be off; the isHeld
            // check below avoids a repeat acquire.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    WAKELOCK_KEY);
            mWakeLock.setReferenceCounted(false);
        }

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void releasePowerLock() {
        // Does nothing until acquirePowerLock has created the lock.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * Location Services
     */
    private void updateLocation() {
        // Runs on the handler thread. disableRefresh matters for its side effects as well as its
        // result: it refreshes isShareEnabled and isUIRunninginForeground for the rest of the
        // round and may send a session validation; the skip log below calls it again.
        if (isNetworkAvailable() && !disableRefresh()) {
            // hold the lock to avoid going to sleep
            acquirePowerLock();

            // Network fixes are requested whenever that provider is on, even with the UI in the
            // background. With no Looper argument, callbacks arrive on this handler thread's
            // looper.
            if (isNetworkLocationServiceEnabled()) {
                mLocManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, MIN_TIME_INTERVAL, 0,
                        mNetworkLocationListener);
                isWaitingForNetworkLocation = true;
            }

            if (isGpsLocationServiceEnabled() && isUIRunninginForeground) {
                // only get GPS location when the UI is running
                mLocManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, MIN_TIME_INTERVAL, 0,
                        mGpsLocationListener);
                isWaitingForGpsLocation = true;
            }

            // fall back to the cell service when no provider is listening
            if (isWaitingForGpsLocation || isWaitingForNetworkLocation
                    || isWaitingForVZLocation) {
                // Cancels a watchdog left from an earlier round so that only the new one can end
                // this round.
                if (mTimeoutWatchDog != null) {
                    mTimeoutWatchDog.cancel();
                }
                mTimeoutWatchDog = new TimeoutWatchDog();

                // give up waiting for a location after a timeout; once onDestroy has cancelled
                // the timer, the listeners just added are removed instead
                try {
                    mScheduler.schedule(mTimeoutWatchDog, MAX_TIME_WAIT_FOR_LOCATION);
                } catch (IllegalStateException e) {
                    stopGpsLocationListener();
                    stopNetworkLocationListener();
                }
            }
            else
            {
                // Synchronous path: runs the cell lookup on this thread and, with a usable result,
                // saves it with source 2.
                updateLocationFromCellIDService();
            }
            releasePowerLock();
        } // end of hasConnection + disableRefresh
        else {
            LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                    "updateLocation:skip |hasConn=" + isNetworkAvailable() + 
                    "|disableFromSetting=" + disableRefresh(), ILogger.INFORMATION);

            // Reached with no connected network or when disableRefresh returns true; only a
            // foreground UI is told the refresh failed.
            if (isUIRunninginForeground)
            {
                notifyListener(MSG_LOCATION_UPDATE_FAILED, null);
            }
        }
    }
    
    private void updateLocationFromCellIDService()
    {
        // Cell lookup is enabled on SDK levels above DONUT, and on DONUT or lower only when
        // UserState reports GSM.
        boolean enableLooptCellIDSerivce = false;

        // location based on CellID
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT || mUserState.isGSM())
        {
            enableLooptCellIDSerivce = true;
        }

        double[] latLon = null;

        LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                "enableLooptCellService=" + enableLooptCellIDSerivce + "\t" +
                "enableG=false", ILogger.INFORMATION);

        if (enableLooptCellIDSerivce && mCellIDService != null)
        {
            // get Loopt
            mCellIDService.getLocationBasedOnCellID();
            // getLocationBasedOnCellID runs first, and getLatLon then reads its result with
            // latitude at index 0 and longitude at index 1.
            latLon = mCellIDService.getLatLon();

            LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                    "location from cell tower: lat=" + latLon[0] + "\t"
                            + "lon=" + latLon[1], ILogger.INFORMATION);
        }

        boolean fromGoogle = false;

        // A zero in either coordinate counts as no result, as does the null array left when the
        // lookup is disabled; a foreground UI then gets a failure message.
        if (latLon != null && latLon[0] != 0 && latLon[1] != 0)
        {
            LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                    "Save Cell Location: lat=" + latLon[0] + "\t" +
                    "lon=" + latLon[1], ILogger.INFORMATION);

            // Degrees are scaled to units of 1E-5 and truncated toward zero: 37.774929 becomes
            // 3777492 and -122.419416 becomes -12241941.
            int latitude = (int) (latLon[0] * 1E5);
            int longitude = (int) (latLon[1] * 1E5);
            QualifiedCoordinate cord = new QualifiedCoordinate(latitude,
                    longitude, 200);

            // Source 2 marks a cell-based position; networkEvent ends the round as soon as the
            // reply for a source-2 update arrives.
            saveLocation(cord, (byte) 2);

            // save to backend
            if (fromGoogle && mCellIDService != null)
            {
                mCellIDService.putLocationBasedOnCellID(latLon[0], latLon[1]);
            }
        }
        else
        {
            if (isUIRunninginForeground)
            {
                notifyListener(MSG_LOCATION_UPDATE_FAILED, null);
            }
        }
    }

    /**
     * Returns true to skip automatic refresh when no session is stored, when the stored session
     * GUID is blank, or when a valid session has sharing off, the UI in the background and the
     * alert flag zero. With sharing off, background and alert off it gives true; turning on any
     * one of the three gives false.
     */
    private boolean disableRefresh() {
        boolean result = false;

        // check session id
        String session = LooptPreferenceManager.getStringValue(this,
                "u_session_id");
        if (session == LptConstants.LOOPT_STRING_DEF_VALUE) {
            result = true;
            LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG, "CELLSESSION is null", ILogger.INFORMATION);
        } else {
            byte[] cell_session = LptUtil.hexStringToByteArray(session);
            if (LptUtil.isBlankGUID(cell_session)) {
                result = true;
                LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG, "CELLSESSION is empty", ILogger.INFORMATION);
            } else {
                // check ishare state
                isShareEnabled = LooptPreferenceManager.getBooleanValue(this,
                        "locationRefreshEnable");
                // Both fields written here are read by the rest of the round, so this method must
                // run before updateLocation chooses providers and whom to notify.
                isUIRunninginForeground = LptUtil
                        .isLooptInForeground(LooptApplication.getApplication());

                LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                        "isShareEnabled=" + isShareEnabled + "\t" +
                        " isForeground=" + isUIRunninginForeground, ILogger.INFORMATION);

                if (isUIRunninginForeground) {
                    // send Session Validation

                    mSessionManager.validateSession();
                }

                // check alert
                boolean isAlertOn = ((CoreServices.getSettingDataManager()
                        .getCurrentSettingState()).textAlerts[7] == 0x00) ? false
                        : true;

                // no automatic location in the background unless sharing or alerts need it
                result = (!isShareEnabled) && (!isUIRunninginForeground)
                        && (!isAlertOn);
            }
        }

        return result;
    }

    /**
     * Fires on the Timer thread MAX_TIME_WAIT_FOR_LOCATION after scheduling unless cancelled
     * first; it ends the round and drops the wake lock.
     */
    class TimeoutWatchDog extends TimerTask {
        @Override
        public void run() {
            // stop all listeners so no further updates arrive after the timeout

            resetServiceState();

            releasePowerLock();
        }
    }

    /**
     * Ends a round: removes any listener still registered, reports failure to a foreground UI if
     * neither a fix nor a successful update came in, then clears isLocationUpdated. It is called
     * from the watchdog, sendLocation and networkEvent, possibly more than once per round, and the
     * stop methods handle repeat calls.
     */
    private void resetServiceState() {
        LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG, "WatchDog", ILogger.INFORMATION);

        // disable all Location listeners
        if (isWaitingForGpsLocation) {
            stopGpsLocationListener();
        }

        if (isWaitingForNetworkLocation) {
            stopNetworkLocationListener();
        }

        if (!isLocationUpdated) {
            if (isUIRunninginForeground) {
                notifyListener(MSG_LOCATION_UPDATE_FAILED, null);
            }
        }

        isLocationUpdated = false;
    }

    /**
     * Synchronized on the service together with the network variant and refreshLocation, so the
     * flag check and listener removal happen together; removeUpdates runs only if the listener was
     * registered, and the flag is cleared either way.
     */
    private synchronized void stopGpsLocationListener() {
            if (isWaitingForGpsLocation) {
                mLocManager.removeUpdates(mGpsLocationListener);
            }
            isWaitingForGpsLocation = false;
    }

    private synchronized void stopNetworkLocationListener() {
            if (isWaitingForNetworkLocation) {
                mLocManager.removeUpdates(mNetworkLocationListener);
            }
            isWaitingForNetworkLocation = false;
       
    }

    /**
     * Receives a fix from a listener with source 0 for GPS or 1 for network. A null or over-age
     * fix is dropped without ending the round, which leaves the watchdog to finish it.
     */
    private void sendLocation(Location location, byte source) {
        Location mBestRawLocation = location;
        if (mBestRawLocation != null
                && (System.currentTimeMillis() - mBestRawLocation.getTime()) <= MAX_GPS_AGE) {
            // Same 1E-5 scaling as the cell path; accuracy in meters is truncated, so 12.9 becomes
            // 12.
            int latitude = (int) (mBestRawLocation.getLatitude() * 1E5);
            int longitude = (int) (mBestRawLocation.getLongitude() * 1E5);
            int accuracy = (int) mBestRawLocation.getAccuracy();

            QualifiedCoordinate cord = new QualifiedCoordinate(latitude,
                    longitude, accuracy, source);

            // check ishare state
            boolean isAlertOn = ((CoreServices.getSettingDataManager()
                    .getCurrentSettingState()).textAlerts[7] == 0x00) ? false
                    : true;

            // With sharing and alerts both off, nothing is sent to the server and the round ends
            // at once after the UI is told.
            if (!isShareEnabled && !isAlertOn) {
                // only notify the UI that the location has been reterived
                isLocationUpdated = true;
                if (isUIRunninginForeground) {
                    notifyListener(getSuccessMessageId(source), cord);
                }

                if (mTimeoutWatchDog != null) {
                    mTimeoutWatchDog.cancel();
                }

                // reset service states
                resetServiceState();
            } else {
                // save location to the server

                saveLocation(cord, source);

                // Also hands the raw fix, in degrees, to the cell service through
                // putLocationBasedOnCellID.
                if (mCellIDService != null && mBestRawLocation != null) {
                    mCellIDService.putLocationBasedOnCellID(mBestRawLocation
                            .getLatitude(), mBestRawLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Sends the location update and a refresh-state request together in one pooled async call with
     * this service as the listener; their results come back through networkEvent.
     */
    private void saveLocation(QualifiedCoordinate cord, byte source) {
        AndroidLocationUpdatePacket locUpdatePacket = new AndroidLocationUpdatePacket(
                cord, isUIRunninginForeground, source);

        GetLocationRefreshPacket locRefreshPacket = new GetLocationRefreshPacket();

        String session = LooptPreferenceManager.getStringValue(this,
                "u_session_id");

        // When a session is stored, the cell session on UserState is set from its hex string
        // before the send.
        if (session != LptConstants.LOOPT_STRING_DEF_VALUE) {
            byte[] cell_session = LptUtil.hexStringToByteArray(session);
            mUserState.setCellSession(cell_session);
        }

        NetworkPacket[] packetPool = new NetworkPacket[] { locUpdatePacket,
                locRefreshPacket
        };

        mNetworkProvider.poolRequestsAsync(packetPool, this);
    }

    @Override
    public void networkEvent(int event, NetworkPacket networkPacket) {
        // An event of 0 is treated as success for both packet types, and any other value as
        // failure.
        if (networkPacket instanceof AndroidLocationUpdatePacket) {
            AndroidLocationUpdatePacket pkt = (AndroidLocationUpdatePacket) networkPacket;

            // only if it is from UI, we send back update to UI
            if (event == 0) {
                isLocationUpdated = true;
                if (isUIRunninginForeground) {
                    notifyListener(getSuccessMessageId(pkt.source),
                            pkt.location);
                }
            } else {
                // resetServiceState below reports the failure
                isLocationUpdated = false;
            }
            
            // The round ends on any failure, on a cell-based update (source 2), or once no
            // provider is still waiting; a network fix that arrives while GPS is still waiting
            // leaves the round open for the GPS fix.
            if (isDoneListening() || event != 0 || pkt.source == 2)
            {
                if (mTimeoutWatchDog != null) {
                    mTimeoutWatchDog.cancel();
                }
                resetServiceState();
            }
        } else if (networkPacket instanceof GetLocationRefreshPacket) {
            GetLocationRefreshPacket pkt = (GetLocationRefreshPacket) networkPacket;

            if (event == 0) {
                // The stored flag is true only when the reply's locationRefreshState equals 3;
                // disableRefresh reads it into isShareEnabled on the next round.
                LooptPreferenceManager.setBooleanValue(this,
                        "locationRefreshEnable",
                                pkt.locationRefreshState == 3);
                 
            }
        }
    }
    
    private int getSuccessMessageId(byte source)
    {
        // Examples: source 0 gives 90, source 2 gives 90, and source 1 gives 91 when the GPS
        // provider is enabled and 90 when it is not.
        int messageId = MSG_LOCATION_UPDATE_SUCCESS;
        
        // a network fix while GPS is available is reported separately
        if(source == 1 &&
                isGpsLocationServiceEnabled()){
            messageId = MSG_LOCATION_UPDATE_SUCCESS_NETWORK;
        }
        
        return messageId;
    }

    private boolean isDoneListening()
    {
        // True once every waiting flag is cleared, that is once each registered listener has
        // delivered a fix or been removed.
        return !isWaitingForGpsLocation  
                && !isWaitingForNetworkLocation
                && !isWaitingForVZLocation;
    }

    private LocationListener mGpsLocationListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
            // Turning GPS off mid-round only removes this listener; the watchdog or another result
            // still ends the round.
            stopGpsLocationListener();
        }

        public void onLocationChanged(Location location) {
            // A fix under 500 m, for example 35 m, also stops the network listener so that this
            // GPS fix finishes the round; a worse fix, or one with no accuracy, leaves it running.
            if (location.hasAccuracy()
                    && location.getAccuracy() < LOCATION_ACCURACY_THRESHOLD) {
                stopNetworkLocationListener();
            }
            saveGpsLocationAndFinish(location);
        }

        private void saveGpsLocationAndFinish(Location location) {
            // Removed before sending so that each round uses at most one GPS fix.
            stopGpsLocationListener();
            
            sendLocation(location, (byte) 0);
        }
    }; // GpsLocationListener

    private LocationListener mNetworkLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            saveNetworkLocationAndFinish(location);
        }

        private void saveNetworkLocationAndFinish(Location location) {
            // Removed before sending so that each round uses at most one network fix.
            stopNetworkLocationListener();
            
            sendLocation(location, (byte) 1);
        }

    }; // NetworkLocationListener

    /** Life */
    public class LocalBinder extends Binder {
        /**
         * Each binding client registers its listener here; only one is kept, so a later client's
         * listener replaces the earlier one.
         */
        public LptLocationService getService(ILptServiceListener listener)
        {
            // Return this instance of LocalService so clients can call public
            // methods
            setServiceListener(listener);
            return LptLocationService.this;
        }
    }

    public void setServiceListener(ILptServiceListener serviceListener)
    {
        this.mServiceListener = serviceListener;
    }

    public void removeServiceListener()
    {
        this.mServiceListener = null;
    }

    /**
     * Reports the foreground state sampled by the last disableRefresh, not a live check.
     */
    public boolean isInForeground()
    {
        return isUIRunninginForeground;
    }

    private void notifyListener(int messageType, Object data)
    {
        // The listener is called directly on whichever thread produced the result, such as the
        // handler thread or the Timer thread.
        if (mServiceListener != null)
        {
            mServiceListener.handleMessage(ServiceRegistry.SERVICE_LOCATION,
                    messageType, data);
        }
    }

    /**
     * Service Handler and Messages
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The message content is ignored; each message triggers a full updateLocation on the
            // handler thread.
            LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                    "Handler:handleMessage + " + (new java.util.Date(System.currentTimeMillis())), ILogger.INFORMATION);
            updateLocation();
        }
    } // ServiceHandler

    /**
     * Service Control Methods. Returned immediately immediately as the service
     * has been called.
     */

    public synchronized boolean refreshLocation() {
            // Returns true when a new round was queued and false while any waiting flag is set.
            // The flags themselves are set later inside updateLocation on the handler thread, not
            // here.
            if (!isWaitingForGpsLocation && !isWaitingForNetworkLocation
                    && !isWaitingForVZLocation) {
                LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                        "refreshLocation: refreshLocation isWaitingForGPS="
                                + isWaitingForGpsLocation + "\tisWaitingForNetwork="
                                + isWaitingForNetworkLocation + "\tisWaitingForVZ="
                                + isWaitingForVZLocation, ILogger.INFORMATION);

                // use the message handler to continue
                Message msg = mServiceHandler.obtainMessage();
                // Returns at once; the work runs on the handler thread.
                mServiceHandler.sendMessage(msg);

                return true;
            } // end of if !locationServiceInProgress
            else {
                LoggerFactory.getLogger().print(ILogger.BACKGROUND_SERVICE, TAG,
                        "refreshLocation:SKIP isWaitingForGPS=" + isWaitingForGpsLocation
                                + "\tisWaitingForNetwork=" + isWaitingForNetworkLocation
                                + "\tisWaitingForVZ=" + isWaitingForVZLocation, ILogger.INFORMATION);
            }

            return false;   
    }

    /**
     * Essential Utilities
     */

    private String printLocation(Location mLocation) {

        if (mLocation == null) {
            return (null);
        }

        // generate an address
        StringBuilder sb = new StringBuilder();

        // latitude line
        sb.append(mLocation.getLatitude()).append(",").append(
                mLocation.getLongitude()).append(
                new Date(mLocation.getTime()).toLocaleString()).append("\n");

        return (sb.toString());
    }

    private boolean isGpsLocationServiceEnabled() {
        // Reads the user's provider setting at call time, so updateLocation and
        // getSuccessMessageId each see the current state.
        return ((mLocManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)));
    }

    private boolean isNetworkLocationServiceEnabled() {
        return ((mLocManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    }

    private boolean isNetworkAvailable() {
        // True as soon as any interface reports CONNECTED; false when there is no
        // ConnectivityManager or no network info.
        if (mConnManager != null) {
            NetworkInfo[] netInfo = mConnManager.getAllNetworkInfo();

            if (netInfo != null) {
                for (int II = 0; II < netInfo.length; II++) {
                    if (netInfo[II].getState() == NetworkInfo.State.CONNECTED) {
                        return (true);
                    }
                }
            }
        } // end of if

        return (false);
    }
}
