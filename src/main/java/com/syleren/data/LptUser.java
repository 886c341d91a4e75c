/*
 * Plain serializable holder of a user's name, password, contact details and birthdate, with public
 * fields and no logic.
 */
package com.syleren.data;

import java.io.Serializable;

/**
 * A container class for storing user information
 *
 */
public class LptUser implements Serializable{

	private static final long serialVersionUID = -7323943765456012419L;
	
	public String firstName;
	public String lastName;
	
	public String password;
	public String email;
	public String phoneNumber;
	public long birthdate;
	
}
