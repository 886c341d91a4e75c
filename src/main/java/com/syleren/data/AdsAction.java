/*
 * Records one user action on an ad, identified by the ad id string, an action type byte and a
 * time, and writes it in binary to a DataOutputStream.
 */
package com.syleren.data;

import java.io.DataOutputStream;
import java.io.IOException;

public class AdsAction {
  public static final byte ADS_ACTION_TYPE_DISMISS = 0;
  public static final byte ADS_ACTION_TYPE_IMPRESSION = 1;
  public static final byte ADS_ACTION_TYPE_CLICKED = 2;
  public static final byte ADS_ACTION_TYPE_CALLED = 3;
  public static final byte ADS_ACTION_TYPE_VIEWED_ONMAP = 4;
  public static final byte ADS_ACTION_TYPE_COUPON_VIEWED = 5;
  public static final byte ADS_ACTION_TYPE_STOREFRONT = 6;
  public static final byte ADS_ACTION_TYPE_ROUTE = 7;
  public static final byte ADS_ACTION_TYPE_SAVE_COUPON = 9;

  public AdsAction(String adsId, byte actionType, long actionTime) {
    this.adsId = adsId;
    this.actionType = actionType;
    this.actionTime = actionTime;
  }
  
  /**
   * Writes the id as modified UTF-8, then one byte and eight bytes, so a reader must take the same
   * three fields in the same order.
   */
  public void writeToStream(DataOutputStream stream) throws IOException {
    stream.writeUTF(adsId);
    stream.writeByte(actionType);
    stream.writeLong(actionTime);
  }
  
  /**
   * Two actions are equal only when id, type and time all match.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other instanceof AdsAction) {
      AdsAction otherAdsAction = (AdsAction)other;
      return (otherAdsAction.adsId.equals(adsId) &&
    		  otherAdsAction.actionType == actionType && otherAdsAction.actionTime == actionTime);
    }
    return false;
  }
  
  public String adsId;
  public byte actionType;
  public long actionTime;
}
