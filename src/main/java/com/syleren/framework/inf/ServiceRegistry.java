/*
 * Integer ids that name the app's services, held as plain constants with no behaviour.
 */
package com.syleren.framework.inf;

public class ServiceRegistry {
    
    /**
     * All 23 values are distinct but not contiguous, with gaps such as 7 to 10 and 110 to 200. A
     * new service should take a value not already listed, and the ids cannot serve as dense array
     * indexes.
     */
    public static final int SERVICE_NETWORK = 1;
    public static final int SERVICE_BROADCAST = 2;
    public static final int SERVICE_LOCATION = 3;
    public static final int SERVICE_NOTIFICATION = 4;
    public static final int SERVICE_AUTOLOGIN = 5;
    public static final int SERVICE_CHOMPON = 6;
    public static final int SERVICE_LOOPT_CHOMPON = 7;
    public static final int SERVICE_DATA_MANAGER = 10;
    public static final int SERVICE_SETTING_MANAGER = 20;
    public static final int SERVICE_ME_SETTING_MANAGER = 23;
    public static final int SERVICE_LOCATION_SHARING = 25;
    public static final int SERVICE_REMOVE_FRIEND = 30;
    public static final int SERVICE_LOCATION_SUGGESTIONS = 40;
    public static final int SERVICE_POI_MANAGER = 50;
    public static final int SERVICE_ADS_MANAGER = 60;
    public static final int SERVICE_REGISTRATION_MANAGER = 70;
    public static final int SERVICE_PLACE_MANAGER = 75;
    public static final int SERVICE_DEAL_MANAGER = 76;
    public static final int SERVICE_JOURNAL_NOTIFICATIONS = 80;
    public static final int SERVICE_IMAGE_MANAGER = 90;
    public static final int SERVICE_FACEBOOK = 100;
    public static final int SERVICE_SYSTEM_STATUS = 110;
    public static final int SERVICE_IMAGE_NETWORK_MANAGER = 200;
    
}
