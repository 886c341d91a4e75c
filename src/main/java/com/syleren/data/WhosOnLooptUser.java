/*
 * Plain data holder for a user's name, id and verified contact entries.
 */
package com.syleren.data;

public class WhosOnLooptUser {
	public String firstName;
	public String lastName;
	public Guid userId;
	public VerifiedInfo[] contactInfo;
	
	 /**
	  * A non-static inner class, so each instance needs an enclosing WhosOnLooptUser to create it.
	  */
	 public class VerifiedInfo { 
		 public boolean isVerified;
		 public String matchInfo;
	 }
}
