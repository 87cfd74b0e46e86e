package com.belsavo.tangingood;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to the clients bound in this process. It holds the
 * service weakly, so a client keeps no dead service alive.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
