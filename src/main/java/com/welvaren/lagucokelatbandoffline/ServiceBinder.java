package com.welvaren.lagucokelatbandoffline;

import android.app.Service;

/**
 * A LocalBinder for one kind of service.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {

	public ServiceBinder(final T service) {
		super(service);
	}
}
