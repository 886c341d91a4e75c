// Stand-in for the old Facebook Android SDK (sign-in and social service): an error of the login dialog.
package com.facebook.android;

public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
