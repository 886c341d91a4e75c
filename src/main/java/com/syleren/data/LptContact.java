/*
 * Holds a contact known by phone number or by e-mail, with a display name, a server Guid and a
 * checked flag.
 */
package com.syleren.data;

import android.telephony.PhoneNumberUtils;

public class LptContact {

  public LptContact(long phoneNumber, final String fullName) {
    this.phoneNumber = phoneNumber;
    this.fullName = fullName;
  }
  
  public LptContact(final String email, final String fullName) {
    this.emailAddress = email;
    this.fullName = fullName;
  }
  
  @Override
  public String toString() {
    // Build the string to show the name and the number or e-mail.
    final StringBuffer sb = new StringBuffer(20);
    if (fullName != null && !fullName.trim().equals("")) {
      sb.append(fullName + " ");
    }
    // Positive numbers are shown formatted by PhoneNumberUtils; otherwise the e-mail is used.
    // Contacts built by the e-mail constructor take that path because their phoneNumber stays 0.
    if(phoneNumber>0) {
      sb.append(PhoneNumberUtils.formatNumber(Long.toString(phoneNumber)));
    }else{
      sb.append(emailAddress);
    }    
    return sb.toString();
  }
  
  
  public long phoneNumber;
  public String emailAddress;
  public String fullName;
  public Guid id; // This is Guid used by the server
  public boolean checked;
  
  public static final String KEY_CONTACT_NAME = "name";
  public static final String KEY_CONTACT_PHONE = "phone";
}
