package com.welvaren.lagucokelatbandoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so get() may return null once the
 * service is gone.
 */
public class LocalBinder extends Binder {

	public final WeakReference<Service> service;

	public LocalBinder(final Service service) {
		this.service = new WeakReference<>(service);
	}
}
