package com.syleren.log;

import java.util.List;

public interface ILogger {

    /**
     * Category bits sit above bit 16, leaving the low 16 bits as a per-category index; e.g. GPS =
     * 0x400000 + 3.
     */
    public final static int CATEGORY_CORE_SYSTEM = 0x000010000;
    public final static int CATEGORY_NETWORK     = 0x000020000;
    public final static int CATEGORY_MAPPING     = 0x000040000;
    public final static int CATEGORY_UI          = 0x000080000;
    public final static int CATEGORY_DATAMANAGERS= 0x000100000;
    public final static int CATEGORY_DATABASE    = 0x000200000;
    public final static int CATEGORY_GPS         = 0x000400000;
    public final static int CATEGORY_SERVICE     = 0x001000000;

    /**
     * Stream ids must stay unique; getStreamDescription switches on them, and a duplicate value
     * would not compile there.
     */
    public final static int SYSTEM                = CATEGORY_CORE_SYSTEM + 0;
    public final static int BACKGROUND_SERVICE    = CATEGORY_CORE_SYSTEM + 7;
    public final static int CELL_ID_SERVICE       = CATEGORY_CORE_SYSTEM + 8;
    public final static int GOOGLE_LOCATION_SERVICE      = CATEGORY_CORE_SYSTEM + 9;

    public final static int NETWORK               = CATEGORY_CORE_SYSTEM + 13;
    public final static int NETWORK_IMAGE         = CATEGORY_CORE_SYSTEM + 14;
    public final static int PUSH_NOTIFICATION     = CATEGORY_CORE_SYSTEM + 16;

    public final static int DATABASE              = CATEGORY_CORE_SYSTEM + 4;

    public final static int GPS                   = CATEGORY_GPS + 3;

    public final static int SERVICE_DELEGATOR     = CATEGORY_SERVICE + 2;

    /**
     * 900 still fits in the low 16 bits, so it cannot spill into another category.
     */
    public final static int DEBUGGING     		  = CATEGORY_CORE_SYSTEM + 900;

    public final static int SETTING               = CATEGORY_CORE_SYSTEM + 12;
    public final static int IMAGE_MANAGER         = CATEGORY_CORE_SYSTEM + 5;
    public final static int FRIEND_DATA_MANAGER   = CATEGORY_CORE_SYSTEM + 11;
    public final static int NOTIFICATION_MANAGER  = CATEGORY_CORE_SYSTEM + 15;
    public final static int REGISTRATION          = CATEGORY_CORE_SYSTEM + 10;

    public final static int BANNER_ADS          = CATEGORY_SERVICE + 6;

    // Mapping stream ID
    public final static int MAP = CATEGORY_MAPPING + 1;

    // Log levels
    public final static int INFORMATION = 1;

    public final static int WARNING = 2;

    public final static int ERROR = 3;

    /**
     * Levels are checked only for WARNING, ERROR and INFORMATION; anything else logs as debug.
     */
    public final static int DEBUG_INFO = 0;


    /**
     * Prints message.
     *
     * @param stream Stream ID.
     * @param tag Log tag.
     * @param message Log message.
     * @param level Log level.    */
    public void print(int stream, String tag, String message, int level);


    /**
     * Logs an exception.
     *
     * @param stream  int value indicating stream of exception.
     * @param tag Log tag.
     * @param th Exception to log.
     * @param message message that will be associated with the exception.
     */
    public void logException(int stream, String tag, Throwable th, String message);

    /**
     * Get logs history.
     *
     * @return List of logs.
     */
    public List<LogEntry> getLogs();

    public void clearLogs();


}
