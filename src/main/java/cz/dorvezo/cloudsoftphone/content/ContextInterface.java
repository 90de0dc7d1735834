package cz.dorvezo.cloudsoftphone.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialScreen;

import java.io.File;

/**
 * What the login screen, URL commands and the cloud theme need of the provisioned application,
 * kept behind an interface so the injector decides who provides it.
 */
public interface ContextInterface {
	/** Provisioning of this user, to be applied at the next start. */
	void setExternalProvisioning(@NonNull Xml provisioning);

	/** Provisioning shared by every user of this installation, laid under the user's own. */
	void setGlobalExternalProvisioning(@NonNull Xml provisioning);

	/** Called once the provisioning has been stored. */
	void onProvisioned();

	/** @return where a theme downloaded for the profile is stored until it is unpacked */
	@NonNull File getDownloadedThemeZip();

	/** @return configuration of the login screen, or null when it can't be read */
	@Nullable InitialScreen getInitialScreen();

	/** @return the file whose presence means the application is provisioned */
	@NonNull File getProvisioningFile();

	/** @return folder of the unpacked cloud theme */
	@NonNull File getThemePath();

	/** @return where the provisioned profile's theme is downloaded from, empty when it has none */
	@NonNull String getThemeUrl();

	/** Carries out a reset asked for earlier, if any. */
	void resetIfRequested();

	/** Drops the state kept in memory for the reset application. */
	void onReset();

	/** Removes every notification the application shows. */
	void cancelAllNotifications();

	/** @return true when the command was recognised and carried out */
	boolean handleUrlCommand(@NonNull String command);

	/** @return the code the application was provisioned with, empty when none */
	@NonNull String getProvisioningCode();
}
