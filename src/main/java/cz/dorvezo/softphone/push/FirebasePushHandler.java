package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.push.PushHandler;

import java.util.Map;

/**
 * Push handler used when Firebase is set up. The messaging service hands each received message's
 * data to onMessageReceived, which queues it for the application.
 */
public class FirebasePushHandler extends PushHandler {
	private static final Log LOG = new Log(FirebasePushHandler.class);

	@Override
	public void register() {
		// Without a Firebase messaging client there is no token to send, so the registration only
		// records that push delivery is expected.
		LOG.info("Push registration requested");
	}

	/**
	 * Passes the data of a received push message on to the application.
	 */
	public void onMessageReceived(@NonNull Map<String, String> data) {
		Application.handlePush(data);
	}
}
