/*
 * Describes quick actions offered for a friend, such as profile, ping, call, map, route, SMS and a
 * Facebook ping, each a byte type. getActionList picks which types apply from the friend's
 * Facebook status, coordinate and mobile number, and getResourceId maps a type to its icon. An
 * instance carries one type and an arbitrary cookie object.
 */
package com.syleren.data;

import android.content.Context;

import com.syleren.R;
import com.syleren.data.friend.LptFriend;

public class LptContactAction {

  // general 
  public static final int MSG_CONTACT_ACTION = 100;
  

  public static final byte TYPE_PROFILE = 0x00;
  public static final byte TYPE_PING = 0x01;
  public static final byte TYPE_CALL = 0x02;
  public static final byte TYPE_MAP = 0x03;
  public static final byte TYPE_ROUTE = 0x04;
  public static final byte TYPE_SMS = 0x05;
  public static final byte TYPE_FACEBOOK_PING = 0x06;
  
  private static byte[] ACTION_LIST = {
      TYPE_PROFILE,
      TYPE_PING,
      TYPE_CALL,
      TYPE_MAP,
      TYPE_ROUTE,
      TYPE_SMS
  };
  
  /**
   * Indexed directly by type byte, so entry 6 is the icon for TYPE_FACEBOOK_PING. A new type needs
   * an entry at its own index.
   */
  private static int[] ACTION_RESOURCE_ID = new int[]{
      R.drawable.ic_friends_quick_profile,
      R.drawable.ic_friends_quick_ping,
      R.drawable.ic_friends_quick_call,
      R.drawable.ic_friends_quick_map,
      R.drawable.ic_friends_quick_route,
      R.drawable.ic_friends_quick_sms,
      R.drawable.ic_friends_quick_ping 
  };
  
  /**
   * The context is ignored and mType stays 0, which is TYPE_PROFILE.
   */
  public LptContactAction(Context context) {}
  
  public LptContactAction(Context context, byte type) {
    mType = type;
  }
  
  public Object getCookie() {
	  return mCookie;
  }
  
  public void setCookie(Object cookie) {
	  mCookie = cookie;
  }

  /**
   * Facebook friends are checked first and get profile and Facebook ping whatever their location.
   * The located-with-mobile case returns the shared static ACTION_LIST, so callers must not modify
   * the array.
   */
  public static byte[] getActionList(LptFriend friend) {
    if (friend.isFacebookFriend()) {
      return new byte[]{TYPE_PROFILE, TYPE_FACEBOOK_PING};
    }
    if (friend.hasValidCoordinate()) {
      if (friend.getMobile() != null && !friend.getMobile().equals("")) {
        // Located, with mobile number
        return ACTION_LIST;
      } else {
        // Located, no mobile number
        return new byte[]{TYPE_PROFILE, TYPE_PING};
      }
    } else {
      if (friend.getMobile() != null && !friend.getMobile().equals("")) {
        // Not located, with mobile number
        return new byte[]{TYPE_PROFILE, TYPE_PING, TYPE_CALL, TYPE_SMS};
      } else {
        // Not located, no mobile number
        return new byte[]{TYPE_PROFILE, TYPE_PING};
      }
    }
  }
  
  public static int getResourceId(byte type) {
    return ACTION_RESOURCE_ID[type];
  }
  
  public byte getmType() {
    return mType;
  }
  public void setmType(byte type) {
    mType = type;
  }
  
  private byte mType;
  private Object mCookie;
}
