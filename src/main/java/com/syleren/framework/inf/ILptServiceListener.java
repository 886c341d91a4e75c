package com.syleren.framework.inf;

/*
 * this interface allows any class to subscribe to messages from a particular
 * service
 */
public interface ILptServiceListener {

	/**
	 * Handles a message sent by a service and returns the service's result.
	 */
	Object handleMessage(int serviceId, int messageId, Object passParameter);

}
