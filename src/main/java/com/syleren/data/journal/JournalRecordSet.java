/*
 * Holds a batch of journal records of one type that cover a time window. It also carries load
 * status, focus index and last-access fields, which this class never updates itself.
 */
package com.syleren.data.journal;

import com.syleren.util.LooptArrayList;
import com.syleren.util.LptUtil;

public class JournalRecordSet {
  public static final int TYPE_JOURNAL_ENTRIES  = 0;
  public static final int TYPE_JOURNAL_COMMENTS = 1;

  public static final int STATUS_LOADING       = 0;
  public static final int STATUS_CACHED_DATA_READY = 1;
  public static final int STATUS_READY         = 2;
  public static final int STATUS_FILESYSTEM = 3;

  public byte recordType;

  public LooptArrayList records;
  public long startingTime;
  public long endingTime;
  public int focusIndex;
  public byte status = STATUS_LOADING;
  public long lastAccessTime;

  public JournalRecordSet(int type) {
    this.recordType = (byte)type;
    records = new LooptArrayList();
  }

  public boolean containsTime(long time) {
    // Both ends of the window are inclusive.
    return time >= startingTime && time <= endingTime;
  }

  public int size() {
    return (records == null) ? 0 : records.size();
  }

  public JournalEntry getJournalEntryById(byte[] id) {
    JournalEntry rtnJE = null;
    JournalEntry currRecord;
    // Casts every record to JournalEntry, so only a set holding entries may be searched; returns
    // the first id match, or null when none matches.
    for (int i = 0; i < records.size(); i++) {
      currRecord = (JournalEntry)records.elementAt(i);
      if (LptUtil.areByteArraysEqual(currRecord.getID(), id)) {
        rtnJE = currRecord;
        break;
      }
    }
    return rtnJE;
  }
}
