/*
 * Reads a friend recommendation from a binary stream: two 16-byte Guids for the friend and the
 * picture, then first and last name as UTF strings.
 */
package com.syleren.data;

import java.io.DataInputStream;
import java.io.IOException;

public class FacebookFriendRecommendation {

  public static FacebookFriendRecommendation readFromStream(DataInputStream in) throws IOException {
    FacebookFriendRecommendation toReturn = new FacebookFriendRecommendation();
    toReturn.friendId = Guid.parseFromStream(in);
    toReturn.picId = Guid.parseFromStream(in);
    toReturn.firstName = in.readUTF();
    toReturn.lastName = in.readUTF();
    return toReturn;
  }
  
  /**
   * Equality uses friendId only, so two recommendations for the same friend match even when the
   * picture or names differ.
   */
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof FacebookFriendRecommendation)) {
      return false;
    } else {
      FacebookFriendRecommendation otherRec = (FacebookFriendRecommendation)other;
      return friendId.equals(otherRec.friendId);
    }
  }
  
  public Guid friendId;
  public Guid picId;
  public String firstName;
  public String lastName;
}
