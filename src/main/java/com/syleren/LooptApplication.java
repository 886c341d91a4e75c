package com.syleren;

import android.app.Application;

import com.syleren.service.CoreServices;

/**
 * Keeps a static application instance so it can be retrieved later, and starts the core services.
 *
 */
public class LooptApplication extends Application
{
	
	private static final String TAG = LooptApplication.class.getSimpleName();
	
	private static Application appInstance;
	
	/**
	 * Constructor
	 */
	public LooptApplication()
    {
        super();

        // The instance is stored in the constructor, before onCreate, so getApplication returns it
        // as soon as the process has built the application object.
        appInstance = this;
                
    }
	
	/**
	 * Get the static instance of the application
	 */
	public static Application getApplication()
	{
		return appInstance;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

        // Services start in onCreate, after super, so they are running before any activity is
        // created.
        CoreServices coreService = new CoreServices(this);
        coreService.startServices();
	}

    @Override
    public void onTerminate()
    {
        CoreServices.getCoreService().stopAllServices();

        super.onTerminate();
    }

}
