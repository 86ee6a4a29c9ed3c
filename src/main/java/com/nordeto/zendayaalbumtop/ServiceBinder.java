package com.nordeto.zendayaalbumtop;

import android.os.Binder;

/**
 * The binder a service returns from onBind(); a bound client gets the service itself from it.
 */
final class ServiceBinder<T> extends Binder {

	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}

}
