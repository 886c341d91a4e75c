/*
 * Contract shared by records that carry a timestamp and a byte-array id.
 */
package com.syleren.data.journal;

public interface ITimestampedRecord {
    public long getTimestamp();
    public byte[] getID();
}
