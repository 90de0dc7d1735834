/*
 * Telecom connection service that routes its lifecycle state through the app-wide LifecycleTracker
 * dispatcher and starts the application whenever the system creates the service.
 */
package cz.dorvezo.softphone.telecom;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleDispatcher;

public class ConnectionService extends cz.dorvezo.libsoftphone.telecom.ConnectionService {
	/**
	 * {@inheritDoc}
	 * @see cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleDispatcher
	 */
	@Override public ServiceLifecycleDispatcher createServiceStateDispatcher() {
		return LifecycleTracker.getInstance().getServiceStateDispatcher();
	}

	@Override public void onCreate() {
		super.onCreate();

		// This runs after super.onCreate, so the application is started even when Telecom is the
		// first to create this service.
		Application.start();
	}
}
