package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

/**
 * Runs while the app is used, only to learn when the user removes the app's task from the recent
 * apps: the app then closes its screens and frees its caches.
 */
public class ExitService extends Service {
	private static final Log LOG = new Log(ExitService.class);

	/**
	 * START_NOT_STICKY: a killed process does not bring this service back.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restarting it after the process was killed would serve no task.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LOG.info("Task removed");
		// The app is told first, then the service stops, since there is nothing left to watch.
		Application.instance().onTaskRemoved();
		stopSelf();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
