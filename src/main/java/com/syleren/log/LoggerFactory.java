package com.syleren.log;

public class LoggerFactory {

    /**
     * Set once in the static block; getLogger never returns null.
     */
    private static ILogger mLogger = null;

    static {
        mLogger = new AndroidLogger();
    }

    /**
     * Retrieves default logger. You dont have to know which one is logger really.
     *
     * @return ILogger reference of choosen (default) logger.
     */
    public static ILogger getLogger() {
        return mLogger;
    }
}
