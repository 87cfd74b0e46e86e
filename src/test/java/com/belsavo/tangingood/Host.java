package com.belsavo.tangingood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part under Robolectric, where startService and bindService only record the
 * call: it creates the app's bound services and hands their binders to bindService, and
 * delivers each started intent to its service, running the intent services' work in place.
 */
final class Host
{
	private final Application application = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host()
	{
		// The player is bound with the intents of several actions, the cache service with one.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioService.class),
				service(AudioService.class).onBind(new Intent()));
		Intent cacheIntent = new Intent(application, AudioCacheService.class);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
	}

	/** The running service of that class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		Service service = services.get(serviceClass);
		if (service == null)
		{
			ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
			service = controller.get();
			services.put(serviceClass, service);
		}
		return (T)service;
	}

	/**
	 * Delivers the started intents and runs the main looper until nothing is left to do.
	 */
	void settle()
	{
		Looper mainLooper = Looper.getMainLooper();
		shadowOf(mainLooper).idle();
		for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
				intent = shadowOf(application).getNextStartedService())
		{
			deliver(intent);
			shadowOf(mainLooper).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent)
	{
		Class<? extends Service> serviceClass;
		try
		{
			serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		if (IntentService.class.isAssignableFrom(serviceClass))
		{
			Robolectric.buildIntentService((Class<? extends IntentService>)serviceClass, intent)
					.create().handleIntent().destroy();
		}
		else if (intent.getAction() != null && !intent.getAction().equals(AudioService.ACTION_START))
		{
			// Robolectric records a bindService as a start too; the app binds with START or with
			// no action, and starts with neither.
			service(serviceClass).onStartCommand(intent, 0, ++startId);
		}
	}
}
