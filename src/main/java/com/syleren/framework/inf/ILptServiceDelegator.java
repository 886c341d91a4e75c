/*
 * Manages service listeners and delivers a service id, message id and parameter to one listener or
 * by broadcast.
 */
package com.syleren.framework.inf;

public interface ILptServiceDelegator {
	
	public void addListener(ILptServiceListener listener);
	public void removeListener(ILptServiceListener listener);
	public void removeAllListeners();
	
	public void notifyServiceListener(ILptServiceListener listener, int serviceId, int messageId, Object passParameter);
	public void broadcast(int serviceId, int messageId, Object passParameter);
}
