/*
 * Implements ContextInterface without holding state of its own. Each call is forwarded either to
 * CloudphoneContext, through its static methods or its singleton's fields, or to the
 * CloudphoneApplication singleton. Provisioning, theme, reset, notification and URL-command
 * requests all go through this one mapping.
 */
package cz.dorvezo.cloudsoftphone.content;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

import java.io.File;

public class CloudphoneContextInterface implements ContextInterface {
	@Override public void setExternalProvisioning(final Xml provisioning) {
		CloudphoneContext.setExternalProvisioning(provisioning);
	}

	@Override public void setGlobalExternalProvisioning(final Xml provisioning){
		CloudphoneContext.setGlobalExternalProvisioning(provisioning);
	}

	@Override public void onProvisioned() {
		CloudphoneContext.onProvisioned();
	}

	@Override public File getDownloadedThemeZip() {
		return CloudphoneContext.getDownloadedThemeZip();
	}

	@Override public InitialScreen getInitialScreen() {
		return CloudphoneApplication.instance().getInitialScreen();
	}

	@Override public File getProvisioningFile() {
		return CloudphoneApplication.instance().getProvisioningFile();
	}

	@Override public File getThemePath() {
		return CloudphoneApplication.instance().getThemePath();
	}

	@Override public String getThemeUrl() {
		// Reads the current value of the context's themeUrl holder on each call, so the value is
		// not cached here.
		return CloudphoneContext.instance().themeUrl.get();
	}

	@Override public void resetIfRequested() {
		CloudphoneApplication.instance().resetIfRequested();
	}

	@Override public void onReset() {
		// instance() is called only for its effect and its result is discarded; the static onReset
		// runs after it.
		CloudphoneContext.instance();
		CloudphoneContext.onReset();
	}

	@Override public void cancelAllNotifications(){
		CloudphoneApplication.instance().cancelAllNotifications();
	}

	/**
	 * Returns whatever the context singleton reports for the command, letting the caller know
	 * whether it was handled.
	 */
	@Override public boolean handleUrlCommand(final String command) {
		return CloudphoneContext.instance().handleUrlCommand(command);
	}

	@Override public String getProvisioningCode() {
		// Reads the current value of the provCode holder on each call.
		return CloudphoneContext.instance().provCode.get();
	}
}
