package cz.dorvezo.cloudsoftphone.reprovision;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.forms.action.ReprovisionAction;

/**
 * Reprovisions the cloud application with the code it was provisioned with.
 */
public class ReprovisionContext implements ReprovisionAction.ReprovisioningContext {
	@Override public void reprovision() {
		// Delegates to the application; nothing is kept here.
		CloudphoneApplication.instance().reprovision();
	}
}
