/*
 * Builds and holds the app-wide services: user state, location manager, database, network
 * provider, data managers, display and a Handler. All are reached through static getters that read
 * one static instance, so they throw NullPointerException until a CoreServices has been
 * constructed. Construction order matters: the database and network provider exist before the
 * managers that use them, and the instance is published before LptNotificationManager is built.
 * startServices registers the friend manager with the delegator, and stopAllServices saves user
 * state, removes listeners, closes the database and stops location updates.
 */
package com.syleren.service;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.handlers.FacebookManager;
import com.syleren.activity.map.LptMapDataController;
import com.syleren.data.UserState;
import com.syleren.data.notification.LptNotificationManager;
import com.syleren.managers.GenericImageManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LocationSharingManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.managers.LptLocationManager;
import com.syleren.managers.LptMeSettingsManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.managers.SettingDataManager;
import com.syleren.network.NetworkProvider;
import com.syleren.network.ServerConfig;
import com.syleren.platform.BuildConstants;
import com.syleren.platform.PlatformInvoker;
import com.syleren.provider.LooptDatabaseHelper;

public class CoreServices {
	Application  _app;
	UserState userState;
	NetworkProvider  networkProvider;
	ServiceDelegator serviceDelegator;
	LptLocationManager mLocationManager;
	FacebookManager mFacebookManager;
	
	LptFriendDataManager friendDataManager;
	SettingDataManager settingDataManager;
	LptMeSettingsManager meSettingsManager;
	LocationSharingManager locationSharingManager;
	ImageManager imageManager;
	LptMapDataController   mapDataController;
	PlatformInvoker  platformInvoker;
	LptNotificationManager mNotificationManager;
	PlacesDataManager placeDataManager;
	LptDealDataManager mDealManager;
	
	Display display;
	Handler mHandler;
	
	SQLiteOpenHelper looptDatabaseHelper;
	SQLiteDatabase looptDatabase;
	/**
	 * The object every static getter reads; set at the end of the constructor.
	 */
	private static CoreServices instance;
	
	
	public CoreServices(Application app)
	{
		_app=app;
		userState=UserState.getCurrentState(_app);
		serviceDelegator = ServiceDelegator.getServiceDelegator();
		mLocationManager = LptLocationManager.initLocationManager(_app);
		looptDatabaseHelper=new LooptDatabaseHelper(_app);
		// The first getWritableDatabase call runs LooptDatabaseHelper's onCreate or onUpgrade
		// synchronously, inside this constructor.
		looptDatabase=looptDatabaseHelper.getWritableDatabase();
		// Built before the data managers below, which take it as an argument.
		networkProvider=NetworkProvider.getInstance(userState, ServerConfig.getServerConfig(BuildConstants.SERVER), NetworkProvider.LOOPT_NETWORK_PROVIDER);
		
		// data components
		friendDataManager= new LptFriendDataManager(_app, networkProvider,userState);
		settingDataManager = new SettingDataManager(networkProvider, userState);
		meSettingsManager = new LptMeSettingsManager(networkProvider);
		locationSharingManager = new LocationSharingManager(_app, networkProvider);
		imageManager = new ImageManager(_app,userState);
		placeDataManager = new PlacesDataManager();
		mDealManager = new LptDealDataManager();
		mFacebookManager = new FacebookManager(_app);
		
		mapDataController=new LptMapDataController(_app);
		platformInvoker=new PlatformInvoker(_app);
		
		
		WindowManager wManager = (WindowManager)_app.getSystemService(Context.WINDOW_SERVICE);
	    // The default display is captured once here and served later by getDisplay.
	    display = wManager.getDefaultDisplay();
	    
	    
	    // The Handler binds to the Looper of the thread running this constructor, and posted work
	    // runs on that thread.
	    mHandler = new Handler();
		// Set once everything else is built; a second construction replaces the earlier one.
		instance=this;
		// Built after instance is set: its thread reads the database through getLooptDatabase.
		mNotificationManager = new LptNotificationManager();
	}
	public static CoreServices getCoreService()
	{
		return instance;
	}
	
	

	/**
	 * Call only after construction; adding the friend manager as a listener lets the delegator
	 * pass it events.
	 */
	public void startServices(){
		
		imageManager.initialization();
		serviceDelegator.addListener((friendDataManager));
	}
	public void stopAllServices(){
		userState.saveToSharedPreferences();
		serviceDelegator.removeAllListeners();
		// Closes the shared database, but getLooptDatabase keeps returning this closed handle.
		looptDatabase.close();
		if (mLocationManager != null) {
			mLocationManager.stopLocationService();
		}
	}
	
	/**
	 * Frees resources held by the setting, friend and image managers and the generic image
	 * manager; the database and network provider stay open.
	 */
	public void releaseResource()
	{
		settingDataManager.releaseResource();
		friendDataManager.releaseResource();
		imageManager.releaseResource();
		GenericImageManager.getGenericImageManager().releaseResource();
	}
	
	public static ServiceDelegator getServiceDelegator()
	{
		// Every static getter reads the static instance, so with no instance built each one throws
		// NullPointerException.
		return instance.serviceDelegator;
	}
	public static NetworkProvider getNetworkProvider()
	{
		return instance.networkProvider;
	}
	public static UserState getUserState()
	{
		return instance.userState;
	}
	public void setUserState(UserState us)
	{	
			// Replaces the field on this object only; static getUserState sees the change only
			// when this object is the published instance.
			userState=us;
	}
	
	public static SQLiteOpenHelper getLooptDatabaseHelper()
	{
		return instance.looptDatabaseHelper;
	}
	
	public static SQLiteDatabase  getLooptDatabase()
	{
		return instance.looptDatabase;
	}
	
	public static Application get_app()
	{
		return instance._app;
	}
	public static LptFriendDataManager getFriendDataManager(){
		return instance.friendDataManager;
	}
	public static LptMeSettingsManager getMeSettingsManager()
	{
		return instance.meSettingsManager;
	}
	public static LocationSharingManager getLocationSharingManager()
	{
		return instance.locationSharingManager;
	}
	public static SettingDataManager getSettingDataManager()
	{
		return instance.settingDataManager;
	}
	public static ImageManager getImageManager()
	{
		return instance.imageManager;
	}
	public static PlatformInvoker getPlatformInvoker()
	{
		return instance.platformInvoker;
	}
	public static LptLocationManager getLocationManager(){
		return instance.mLocationManager;
	}
	public static Display getDisplay()
	{
		return instance.display;
	}
	public static LptMapDataController getLptMapDataController()
	{
		return instance.mapDataController;
	}
	public static Handler getHandler()
	{
		return instance.mHandler;
	}
	
	public void clearUserState()
	{	
		// Writes the blank state to the static instance, which need not be this object.
		instance.userState = UserState.blankUserState(_app);
	}
	public FacebookManager getFacebookManager(){
		// An instance method that still returns the static instance's manager, not this object's.
		return instance.mFacebookManager;
	}
	public static PlacesDataManager getPlaceDataManager(){
		return instance.placeDataManager;
	}
	public static LptNotificationManager getNotificationManager()
	{
		return instance.mNotificationManager;
	}
	public static LptDealDataManager getDealManager()
	{
		return instance.mDealManager;
	}
	
	
}
