/*
 * Binder that a service returns from onBind, so an in-process client can cast it and call
 * getService to reach the service object directly.
 */
package com.qualato.jordandev;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a bound client gets: it hands back the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {
	private final S service;

	public ServiceBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
