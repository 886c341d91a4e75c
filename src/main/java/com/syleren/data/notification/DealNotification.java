/*
 * Holds a deal notification: a title, an array of Guids in poiIds, an id, an icon URL and a
 * timestamp, and presents them through INotification. readFromStream builds an instance from a
 * DataInputStream in a fixed field order, and the timestamp is set separately. Equality and
 * hashing depend on the id alone.
 */
package com.syleren.data.notification;

import android.content.Context;

import com.syleren.data.Guid;
import com.syleren.util.LptUtil;

import java.io.DataInputStream;
import java.io.IOException;

public class DealNotification implements INotification {
  protected long id;
  protected String title;
  protected Guid[] poiIds;
  protected long timestamp;
  protected String IconUrl;
  
  public String getIconUrl() {
    return IconUrl;
  }

  public void setIconUrl(String iconUrl) {
    IconUrl = iconUrl;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Guid[] getPoiIds() {
    return poiIds;
  }

  public void setPoiIds(Guid[] poiIds) {
    this.poiIds = poiIds;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Reads fields in this exact order: a modified-UTF title, a signed short count, that many Guids,
   * a long id, then a UTF icon URL, so the writer must use the same order. The timestamp is not in
   * the stream and keeps its default of 0. A negative count throws NegativeArraySizeException, and
   * a stream that ends early makes readUTF, readShort or readLong throw EOFException.
   */
  public static DealNotification readFromStream(DataInputStream in)
      throws IOException {
    DealNotification n = new DealNotification();
    n.setTitle(in.readUTF());
    int size = in.readShort();
    Guid[] poiIds = new Guid[size];
    for (int i = 0; i < size; i++) {
      poiIds[i] = Guid.parseFromStream(in);
    }
    n.setPoiIds(poiIds);
    n.setId(in.readLong());
    n.setIconUrl(in.readUTF());
    return n;
  }

  public Object getNotificationCookie() {
    return this;
  }

  public String getNotificationMessage(Context context) {
    return LptUtil
        .getTimeAgo(System.currentTimeMillis(), timestamp, context);
  }

  public String getNotificationTitle(Context context) {
    return title;
  }

  public byte getNotificationType() {
    return 6;
  }

  @Override
  public long getNotificationTime() {
    return timestamp;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit id into 32 bits by XORing its two halves, so id 5 gives 31 + 5 = 36. It
    // uses only id so that it stays consistent with equals.
    result = prime * result + (int) (id ^ (id >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DealNotification other = (DealNotification) obj;
    if (id != other.id)
      return false;
    return true;
  }
}
