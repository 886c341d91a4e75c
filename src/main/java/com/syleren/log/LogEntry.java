/*
 * A single history record: creation time in milliseconds, a stream name and a message, rendered as
 * a local date line followed by the bracketed stream.
 */
package com.syleren.log;

import java.util.Date;

public class LogEntry {
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_EXCEPTION = 1;

    public long timestamp;
    public String stream;
    public String message;
    /**
     * Set by the caller after construction; left unset, it stays 0, which is TYPE_MESSAGE.
     */
    public byte type;

    public LogEntry(String stream, String message) {
        timestamp = System.currentTimeMillis();
        this.stream = stream;
        this.message = message;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        Date date = new Date(timestamp);
        buf.append(date.toLocaleString());
        buf.append("\n[");
        buf.append(stream);
        buf.append("]");        
        buf.append(message);
        return buf.toString();
    }
}
