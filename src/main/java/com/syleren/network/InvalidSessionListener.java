package com.syleren.network;

/**
 * Implemented by classes which wish to receive callbacks when the session is
 * invalid.
 */
public interface InvalidSessionListener {
	/**
	 * The client has invalid active session. The application should return
	 * whether it has handled the recovery of the session.
	 * 
	 * @return boolean - true if the session has been recovered successfully.
	 *         False otherwise (and the next listener will need to recover).
	 */
	boolean sessionIsInvalid();
}
