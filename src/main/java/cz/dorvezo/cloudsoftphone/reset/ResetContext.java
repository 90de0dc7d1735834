/*
 * Maps the reset activity's ResetContext callbacks to the application singleton, for requesting a
 * reset and cancelling notifications. The reset-complete callback goes to CloudphoneContext, using
 * the same instance-then-onReset order as CloudphoneContextInterface.
 */
package cz.dorvezo.cloudsoftphone.reset;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.forms.activity.ResetActivity;

public class ResetContext implements ResetActivity.ResetContext {
	@Override public void requestReset() {
		CloudphoneApplication.instance().requestReset();
	}

	@Override public void cancelAllNotifications(){
		CloudphoneApplication.instance().cancelAllNotifications();
	}

	@Override public void onReset() {
		CloudphoneContext.instance();
		CloudphoneContext.onReset();
	}
}
