// Stand-in for the old Facebook Android SDK (sign-in and social service): an error answered by the service.
package com.facebook.android;

public class FacebookError extends Exception {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
