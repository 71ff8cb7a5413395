package com.welvaren.lagucokelatbandoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services under Robolectric: binds AudioService and
 * AudioCacheService, and runs each service that the app starts, an IntentService's work on the
 * calling thread.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	final AudioService audio;
	final AudioCacheService cache;

	Host() {
		// each test is a new process with a new application, but the support library keeps its
		// broadcast manager, with the receivers of earlier tests' services, in a static field
		final Object manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
		if (manager != null && ReflectionHelpers.getField(manager, "mAppContext") != app) {
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		}
		// a device knows each file's length; here every track lasts 5 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		audio = (AudioService) bind(AudioService.class, "com.welvaren.lagucokelatbandoffline.audio.action.START",
				"com.welvaren.lagucokelatbandoffline.audio.action.PLAY");
		cache = (AudioCacheService) bind(AudioCacheService.class, AudioCacheService.ACTION_START);
	}

	// answers the app's binds of a service, made with any of these actions
	private Service bind(final Class<? extends Service> type, final String... actions) {
		final Service service = service(type, new Intent(app, type));
		for (final String action : actions) {
			final Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
		return service;
	}

	private Service service(final Class<? extends Service> type, final Intent intent) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type, intent).create().get();
			services.put(type, service);
		}
		return service;
	}

	// runs what the main looper holds and every started service, until nothing is left
	void idle() throws Exception {
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!runService(round)) {
				return;
			}
		}
	}

	// runs the next service that the app started, if there is one
	@SuppressWarnings("unchecked")
	boolean runService(final int startId) throws Exception {
		final Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		final Service service = service(type, intent);
		if (service instanceof IntentService && !"com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			final Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		}
		else {
			service.onStartCommand(intent, 0, startId);
		}
		return true;
	}

	// waits up to ten seconds for a condition that other threads make true, running the host meanwhile
	void await(final BooleanSupplier condition) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
