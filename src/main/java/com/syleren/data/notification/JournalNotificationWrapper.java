/*
 * Bundles several JournalNotification objects into one notification whose title counts them, using
 * separate plural strings for check-ins and for comments.
 */
package com.syleren.data.notification;

import android.content.Context;

import com.syleren.R;

import java.util.ArrayList;
import java.util.Date;

public class JournalNotificationWrapper implements INotification {
  ArrayList<JournalNotification> mJournalList = new ArrayList<JournalNotification>();
  private boolean isCheckin;
  /**
   * Keeps the given list itself, not a copy, so additions made here appear in the caller's list
   * and the reverse.
   */
  public JournalNotificationWrapper(ArrayList<JournalNotification> journalList,boolean isCheckin) {
    mJournalList = journalList;
    this.isCheckin = isCheckin;
  }
  public int getSize() {
    return mJournalList.size();
  }
  public ArrayList<JournalNotification> getJournalList() {
    return mJournalList;
  }
  public void addJournalNotification(JournalNotification notification) {
    // contains relies on JournalNotification.equals, so an entry matching on all six fields,
    // timestamp included, is skipped. The check is a linear scan.
    if (!mJournalList.contains(notification)) {
      mJournalList.add(notification);
    }
  }
  public Object getNotificationCookie() {
    return this;
  }
  public String getNotificationMessage(Context context) {
    Date d = new Date();
    return d.toLocaleString();
  }
  public String getNotificationTitle(Context context) {
    // The size is passed twice: once to pick the plural form and once as the format argument.
    return this.isCheckin?context.getResources().getQuantityString(R.plurals.notification_journal_checkin,
        getSize(), getSize()):context.getResources().getQuantityString(R.plurals.notification_journal_comments,
            getSize(), getSize());
  }
  public byte getNotificationType() {
    return 3;
  }
  public long getNotificationTime() {
    // Reports the moment of the call, not any entry's timestamp, so the value changes on every
    // call.
    return System.currentTimeMillis();
  }
  public boolean isCheckin() {
    return this.isCheckin;
  }
}
