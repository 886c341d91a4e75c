/*
 * Fans out service messages to registered listeners through one process-wide instance. Listeners
 * are kept in a synchronized list without duplicates; broadcast delivers to each non-null one,
 * while notifyServiceListener targets a single given listener directly.
 */
package com.syleren.service;

import com.syleren.framework.inf.ILptServiceDelegator;
import com.syleren.framework.inf.ILptServiceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceDelegator implements ILptServiceDelegator {

	private static final ServiceDelegator instance = new ServiceDelegator();
	
	List<ILptServiceListener> listeners =  Collections.synchronizedList(new ArrayList<ILptServiceListener>());
	
	
	public static ServiceDelegator getServiceDelegator()
	{
		return instance;
	}
	
	private ServiceDelegator()
	{
		
	}
	

	@Override
	public void broadcast(int serviceId, int serviceMessage, Object data) {
		synchronized(listeners)
		{
			// Loops over a copy taken while the list lock is held, so a listener may add or remove
			// listeners from handleMessage without disturbing the loop.
			for(ILptServiceListener l: new ArrayList<ILptServiceListener>(this.listeners))
			{
				if(l != null)
				{
					l.handleMessage(serviceId, serviceMessage, data);
				}
			}
		}

	}

	@Override
	public void addListener(ILptServiceListener listener) {

		// Duplicates are found with equals through contains, so adding the same listener twice
		// keeps one entry.
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(ILptServiceListener listener) {
		listeners.remove(listener);

	}

	@Override
	public void removeAllListeners() {
		listeners.clear();
		
	}


	@Override
	public void notifyServiceListener(ILptServiceListener listener,
			int serviceId, int serviceMessage, Object data) {
		
		if(listener != null)
		{
			listener.handleMessage(serviceId, serviceMessage, data);
		}
		
	}

}
