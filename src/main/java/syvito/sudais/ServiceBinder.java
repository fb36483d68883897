/*
 * Holds one object for the binder's lifetime, and getService returns that same instance every
 * time.
 */
package syvito.sudais;

import android.os.Binder;

/**
 * Hands a bound caller the service it is bound to.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;
	
	public ServiceBinder(T service) {
		this.service = service;
	}
	
	public T getService() {
		return service;
	}
}
