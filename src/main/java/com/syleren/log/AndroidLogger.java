/*
 * Implements ILogger by writing each message to android.util.Log at a priority chosen from the
 * level. It also keeps a bounded in-memory history of LogEntry objects. Both print and
 * logException prefix the text with a readable stream name from getStreamDescription, then store
 * it through the synchronized addLog. getLogs and clearLogs expose and reset that history.
 */
package com.syleren.log;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Writes to android.util.Log and keeps the last LOG_CAP entries in the logs list.
 */
public class AndroidLogger implements ILogger {
    /**
     * Upper bound on stored entries; when a 201st entry is added, the oldest one is dropped.
     */
    private static final int LOG_CAP = 200;
    LinkedList<LogEntry> logs = new LinkedList<LogEntry>();

    /**
     * Logged only at error priority, without the stack trace. A Throwable with no message
     * contributes the text "null" through string concatenation.
     */
    public void logException(int streamID, String tag, Throwable th, String extraInfo) {
        String message = getStreamDescription(streamID) + " | " + th.getMessage() + " | " + extraInfo;
        Log.e(tag, message);
        addLog(streamID, message, LogEntry.TYPE_EXCEPTION);
    }

    /**
     * Synchronized so that the add and the eviction happen together across threads. Removing from
     * the head keeps the newest LOG_CAP entries in insertion order.
     */
    private synchronized void addLog(int streamID, String message, int type) {
        LogEntry entry = new LogEntry(getStreamDescription(streamID), message);
        entry.type = (byte) type;
        logs.add(entry);
        if (logs.size() > LOG_CAP) {
            logs.removeFirst();
        }
    }

    /**
     * WARNING, ERROR and INFORMATION map to their Log priorities. DEBUG_INFO (0) and any
     * unrecognised level fall through to debug.
     */
    public void print(int streamID, String tag, String message, int level) {
        message = getStreamDescription(streamID) + " | " + message;
        addLog(streamID, message, LogEntry.TYPE_MESSAGE);

        switch (level) {
            case WARNING:
                Log.w(tag, message);
                break;

            case ERROR:
                Log.e(tag, message);
                break;

            case INFORMATION:
                Log.i(tag, message);
                break;

            default:
                Log.d(tag, message);
                break;
        }

    }

    /**
     * Translates streamID into String.
     *
     * @param streamID int value of corresponding stream.
     * @return String describing that stream.
     */
    public static final String getStreamDescription(int streamID) {
        // The IDs are a category base plus an offset. For example, PUSH_NOTIFICATION is 0x10000 +
        // 16 = 65552, which maps to "PUSH NOTIFICATION". IDs without a case here, such as MAP,
        // give "UNKNOWN".
        switch (streamID) {
            case SYSTEM:
                return "SYSTEM";

            case NETWORK:
                return "NETWORK";

            case SETTING:
                return "SETTING";

            case NOTIFICATION_MANAGER:
                return "NOTIFICATION";

            case DATABASE:
                return "DATABASE";

            case IMAGE_MANAGER:
                return "IMAGE_MANAGER";

            case NETWORK_IMAGE:
                return "NETWORK_IMAGE";

            case FRIEND_DATA_MANAGER:
                return "FMANAGER";

            case REGISTRATION:
                return "REGISTRATION";

            case BACKGROUND_SERVICE:
                return "BACKGROUND_SERVICE";

            case CELL_ID_SERVICE:
                return "CELL_ID_SERVICE";

            case GOOGLE_LOCATION_SERVICE:
                return "GL_SERVICE";

            case PUSH_NOTIFICATION:
                return "PUSH NOTIFICATION";

            case GPS:
                return "GPS";

            case SERVICE_DELEGATOR:
                return "SERVICE_DELEGATOR";

            case DEBUGGING:
                return "DEBUG";

            case BANNER_ADS:
                return "BANNER_ADS";


            default:
                return "UNKNOWN";
        }

    }



    /**
     * Returns the stored list itself, so the caller sees later additions and evictions.
     */
    public List<LogEntry> getLogs() {
        return logs;
    }

    public synchronized void clearLogs() {
        logs.clear();
    }

}
