package cz.dorvezo.softphone.push;

import cz.dorvezo.ali.Log;
import cz.dorvezo.push.PushHandler;

/**
 * Push handler used when Firebase is set up.
 */
public class FirebasePushHandler extends PushHandler {
	private static final Log LOG = new Log(FirebasePushHandler.class);

	@Override
	public void register() {
		// Without a Firebase messaging client there is no token to send, so the registration only
		// records that push delivery is expected.
		LOG.info("Push registration requested");
	}
}
