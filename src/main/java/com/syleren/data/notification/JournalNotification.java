/*
 * Describes a journal event with four Guids (journal, author, context, context actor), a type byte
 * and a timestamp, and presents it as an INotification. Instances come from a DataInputStream via
 * readFromStream, or round-trip as byte arrays through Java serialization. The title comes from
 * asking CoreServices' friend data manager who the author is. Equality and hashing cover all six
 * fields, timestamp included, and JournalNotificationWrapper relies on that to decide what counts
 * as a duplicate.
 */
package com.syleren.data.notification;

import android.content.Context;

import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JournalNotification implements Serializable, INotification {

  public static final byte CHECKIN = 2;
  public static final byte COMMENT = 1;
  public static final byte SHOUT_OUT = 0;
  /**
   * Fixed so that byte arrays from convertNotificationToByte still deserialize after compatible
   * class changes. Changing it makes readObject on older bytes throw InvalidClassException.
   */
  private static final long serialVersionUID = 7693308396510580319L;

  protected Guid authorId;
  protected Guid contextActorId;
  protected Guid contextId;
  protected Guid journalId;
  protected byte journalType;
  protected long timestamp;

  public Guid getJournalId() {
    return journalId;
  }

  public void setJournalId(Guid journalId) {
    this.journalId = journalId;
  }

  public Guid getAuthorId() {
    return authorId;
  }

  public void setAuthorId(Guid authorId) {
    this.authorId = authorId;
  }

  public Guid getContextId() {
    return contextId;
  }

  public void setContextId(Guid contextId) {
    this.contextId = contextId;
  }

  public Guid getContextActorId() {
    return contextActorId;
  }

  public void setContextActorId(Guid contextActorId) {
    this.contextActorId = contextActorId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public byte getJournalType() {
    return journalType;
  }

  public void setJournalType(byte journalType) {
    this.journalType = journalType;
  }

  /**
   * Reads the journal, author, context and context-actor Guids in that order, then one type byte.
   * The timestamp is not in the stream and stays 0.
   */
  public static JournalNotification readFromStream(DataInputStream in)
      throws IOException {
    JournalNotification notification = new JournalNotification();
    notification.setJournalId(Guid.parseFromStream(in));
    notification.setAuthorId(Guid.parseFromStream(in));
    notification.setContextId(Guid.parseFromStream(in));
    notification.setContextActorId(Guid.parseFromStream(in));
    notification.setJournalType(in.readByte());
    return notification;
  }

  /**
   * Inverse of convertNotificationToByte. A payload holding another class throws
   * ClassCastException, and a payload naming an unknown class throws ClassNotFoundException.
   */
  public static JournalNotification getNotificationFromByte(byte[] notification)
      throws IOException, ClassNotFoundException {
    ByteArrayInputStream bin = new ByteArrayInputStream(notification);
    ObjectInputStream oin = new ObjectInputStream(bin);
    JournalNotification journalNotify = (JournalNotification) oin.readObject();
    return journalNotify;
  }

  /**
   * Uses standard Java serialization, so every non-transient field, including the Guids, must be
   * serializable or writeObject throws NotSerializableException.
   */
  public static byte[] convertNotificationToByte(JournalNotification notific)
      throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bout);
    out.writeObject(notific);
    return bout.toByteArray();
  }

  public Object getNotificationCookie() {
    return this;
  }

  public String getNotificationMessage(Context context) {
    return LptUtil.getTimeAgo(System.currentTimeMillis(), timestamp, context);
  }

  public String getNotificationTitle(Context context) {
    // Needs a non-null authorId, whose raw bytes are the key for finding the matching friend.
    LptFriend f = CoreServices.getFriendDataManager().findMatchingFriend(authorId.getBytes());
    // Gives "Comments on Your activity" when the author is the current user. Otherwise the
    // friend's display name replaces %s.
    return String.format("Comments on %s activity", 
        CoreServices.getFriendDataManager().isMySelf(f.getFriendId()) ? "Your" : f.getDisplayName());
  }

  public byte getNotificationType() {
    // Same type byte as JournalNotificationWrapper.
    return 3;
  }

  @Override
  public long getNotificationTime() {
    return timestamp;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((authorId == null) ? 0 : authorId.hashCode());
    result = prime * result
        + ((contextActorId == null) ? 0 : contextActorId.hashCode());
    result = prime * result + ((contextId == null) ? 0 : contextId.hashCode());
    result = prime * result
        + ((journalId == null) ? 0 : journalId.hashCode());
    result = prime * result + journalType;
    result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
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
    JournalNotification other = (JournalNotification) obj;
    if (authorId == null) {
      if (other.authorId != null)
        return false;
    } else if (!authorId.equals(other.authorId))
      return false;
    if (contextActorId == null) {
      if (other.contextActorId != null)
        return false;
    } else if (!contextActorId.equals(other.contextActorId))
      return false;
    if (contextId == null) {
      if (other.contextId != null)
        return false;
    } else if (!contextId.equals(other.contextId))
      return false;
    if (journalId == null) {
      if (other.journalId != null)
        return false;
    } else if (!journalId.equals(other.journalId))
      return false;
    if (journalType != other.journalType)
      return false;
    if (timestamp != other.timestamp)
      return false;
    return true;
  }
}
