/*
 * Common contract for notifications: a cookie, a Context-based title and message, a type byte and
 * a time.
 */
package com.syleren.data.notification;

import android.content.Context;

public interface INotification {
  public Object getNotificationCookie();

  public String getNotificationMessage(Context context);

  public String getNotificationTitle(Context context);

  public byte getNotificationType();

  public long getNotificationTime();
}
