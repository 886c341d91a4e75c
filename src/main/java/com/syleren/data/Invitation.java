package com.syleren.data;

/**
 * The invitation to become a friend. It is used for
 * contact selection purposes. 
 */
public class Invitation {
  public static final byte STATE_INIT = 0x00;
  public static final byte STATE_PENDING = 0x01;
  public static final byte STATE_ERROR = 0x02;
  public static final byte STATE_APPROVED = 0x03;
  
  public Invitation(
      Guid friendId,
      Guid pictureId,
      long mobilePhoneNumber, 
      final String firstName,
      final String lastName,
      final String email) {
    this.friendId = friendId;
    this.pictureId = pictureId;
    this.mobilePhoneNumber = mobilePhoneNumber;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
  }
  
  public void setState(byte newState) {
    // Only the four declared states, 0 through 3, are accepted.
    if (newState < STATE_INIT || newState > STATE_APPROVED) {
      throw new IllegalArgumentException("Wrong state!");
    }
    currentState = newState;
  }
  
  public String getFullName() {
    // A null name part prints as "null".
    return firstName + " " + lastName;
  }
  
  /**
   * @return the friendId
   */
  public Guid getFriendId() {
    return friendId;
  }
  /**
   * @param friendId the friendId to set
   */
  public void setFriendId(Guid friendId) {
    this.friendId = friendId;
  }
  /**
   * @return the pictureId
   */
  public Guid getPictureId() {
    return pictureId;
  }
  /**
   * @param pictureId the pictureId to set
   */
  public void setPictureId(Guid pictureId) {
    this.pictureId = pictureId;
  }
  /**
   * @return the mobilePhoneNumber
   */
  public long getMobilePhoneNumber() {
    return mobilePhoneNumber;
  }
  /**
   * @param mobilePhoneNumber the mobilePhoneNumber to set
   */
  public void setMobilePhoneNumber(long mobilePhoneNumber) {
    this.mobilePhoneNumber = mobilePhoneNumber;
  }
  /**
   * @return the firstName
   */
  public String getFirstName() {
    return firstName;
  }
  /**
   * @param firstName the firstName to set
   */
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }
  /**
   * @return the lastName
   */
  public String getLastName() {
    return lastName;
  }
  /**
   * @param lastName the lastName to set
   */
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }
  /**
   * @return the email
   */
  public String getEmail() {
    return email;
  }
  /**
   * @param email the email to set
   */
  public void setEmail(String email) {
    this.email = email;
  }
  
  @Override
  public String toString() {
    return firstName + " " + lastName + " " + mobilePhoneNumber;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (other instanceof Invitation) {
      Invitation otherInv = (Invitation)other;
      return otherInv.friendId.equals(friendId);
    } else {
      return false;
    }  
  }
  
  public Guid friendId;
  public Guid pictureId;
  public long mobilePhoneNumber;
  public String firstName;
  public String lastName;
  public String email;
  /**
   * Every invitation starts in STATE_INIT until setState is called.
   */
  private byte currentState = STATE_INIT;
}
