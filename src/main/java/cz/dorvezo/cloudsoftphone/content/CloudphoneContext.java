package cz.dorvezo.cloudsoftphone.content;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Context of the cloud-provisioned application: the application is provisioned with a code, from
 * which it gets its settings, accounts and theme.
 * <p>
 * Created by the application's {@code createContext} through {@link #create(Xml)}; the
 * provisioning's settings become the library's preferences, which the keys read.
 * </p>
 */
public class CloudphoneContext extends SoftphoneGuiContext {
	private static final Log LOG = new Log(CloudphoneContext.class);

	/** Manifest meta-data holding the release secret of a release build. */
	private static final String META_RELEASE_SECRET = "cz.dorvezo.cloudsoftphone.releaseSecret";
	/** SHA-256 of the release secret, in hexadecimal. */
	private static final String RELEASE_SECRET_SHA256 = "e46c5ad626b5ee5e31500b78ad4a520739a4b5c55f34c176d1023f34c3a8e74e";
	private static final String THEME_ZIP = "cloudtheme.zip";
	/** Name of a provisioning file; the theme's copy is read before the user's (see Application.onStart). */
	private static final String PROVISIONING_XML = "provisioning.xml";
	/** A parameter of a URL: the name of a key between percent signs. */
	private static final Pattern URL_PARAM = Pattern.compile("%(\\w+)%");

	/** Code the application was provisioned with; ends with "*" for test provisioning. */
	public final Preferences.Key<String> provCode = key("provCode", "");
	/** Where the profile's theme is downloaded from; empty for the shipped theme. */
	public final Preferences.Key<String> themeUrl = key("themeUrl", "");

	/**
	 * Hands the provisioning to the library, which keeps its settings as the preferences the keys
	 * read, and its accounts.
	 */
	protected CloudphoneContext(@Nullable Xml provisioning) {
		// Null is passed on as is, for a start without provisioning.
		Instance.Settings.provision(provisioning);
		LOG.info(provisioning != null ? "Context created with provisioning" : "Context created without provisioning");
	}

	/**
	 * Creates the context of the application, which {@link #instance()} returns from then on.
	 *
	 * @param provisioning the provisioning the application starts with, or null when not provisioned
	 */
	@NonNull
	public static CloudphoneContext create(@Nullable Xml provisioning) {
		CloudphoneContext context = new CloudphoneContext(provisioning);
		// Registered before returning, so instance() already returns this context to the caller.
		setInstance(context);
		return context;
	}

	@NonNull
	public static CloudphoneContext instance() {
		// Throws ClassCastException when the registered context is of another type.
		return (CloudphoneContext) GuiContext.instance();
	}

	/**
	 * Replaces each parameter "%name%" of the URL with the URL-encoded value of this context's key
	 * of that name; unknown names are left as they are.
	 */
	@NonNull
	public String replaceUrlParams(@NonNull String url) {
		Matcher matcher = URL_PARAM.matcher(url);
		// A StringBuffer, because this appendReplacement overload takes one.
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Preferences.Key<?> key = findKey(matcher.group(1));
			// Example: with provCode "ab c", "x?c=%provCode%&d=%foo%" becomes
			// "x?c=ab%20c&d=%foo%". A null key value becomes the text "null".
			String value = key != null ? Uri.encode(String.valueOf(key.get())) : matcher.group();
			// Quoted, so $ and \ in the value are taken literally, not as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Carries out an application command given as a link: "reprovision" downloads the provisioning
	 * again, "reset" returns the application to its unprovisioned state (see {@link ResetActivity}).
	 *
	 * @return true when the command was recognised
	 */
	@MainThread
	public boolean handleUrlCommand(@NonNull String command) {
		CloudphoneApplication application = CloudphoneApplication.instance();
		switch (command) {
			case "reprovision":
				application.reprovision();
				return true;
			case "reset":
				// The application context is no activity, so a new task is required.
				application.startActivity(new Intent(application, ResetActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			default:
				LOG.warning("Unknown command %s", command);
				return false;
		}
	}

	/**
	 * @return where the theme downloaded for the profile is stored until it is unpacked
	 */
	@NonNull
	public static File getDownloadedThemeZip() {
		return new File(Application.Path.data(), THEME_ZIP);
	}

	/**
	 * Stores the user's provisioning, applied when the application starts.
	 */
	public static void setExternalProvisioning(@NonNull Xml provisioning) {
		save(provisioning, CloudphoneApplication.instance().getProvisioningFile());
	}

	/**
	 * Stores provisioning shared by every user of the installation with the cloud theme, where it
	 * is found before the user's own.
	 */
	public static void setGlobalExternalProvisioning(@NonNull Xml provisioning) {
		save(provisioning, new File(CloudphoneApplication.instance().getThemePath(), PROVISIONING_XML));
	}

	/**
	 * Called once the provisioning has been stored: the theme may have changed, and the
	 * application starts with the provisioning.
	 */
	@MainThread
	public static void onProvisioned() {
		LOG.info("Provisioned");
		// The theme is reloaded before the start, so the application starts with the provisioned
		// theme.
		Theme.instance().reload();
		Application.start();
	}

	/**
	 * Forgets the provisioning: its files, the code and the context, so the next start is an
	 * unprovisioned one.
	 */
	@MainThread
	public static void onReset() {
		LOG.info("Reset");
		CloudphoneApplication application = CloudphoneApplication.instance();
		// The code is cleared while instance() still returns this context, before
		// setInstance(null) drops it.
		instance().provCode.set(null);
		delete(application.getProvisioningFile());
		delete(getDownloadedThemeZip());
		delete(application.getThemePath());
		// From here the context is gone until the next create().
		setInstance(null);
		// Reloaded after the theme folder and downloaded zip are deleted.
		Theme.instance().reload();
	}

	/**
	 * @return the release secret the build carries, or null for a build without one
	 */
	@Nullable
	public static String getReleaseSecret() {
		return Application.instance().getMetaData().getString(META_RELEASE_SECRET);
	}

	/**
	 * @return whether the secret is the release secret, which only release builds carry
	 */
	public static boolean releaseSecretMatches(@Nullable String secret) {
		// Null or empty never matches.
		if (TextUtils.isEmpty(secret))
			return false;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// Lower-case hex, two digits per byte, in the same form as the constant: 32 digest
			// bytes give 64 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			// MessageDigest.isEqual takes the same time wherever the first difference lies.
			return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
					RELEASE_SECRET_SHA256.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			LOG.fail("No SHA-256: %s", e);
			return false;
		}
	}

	private static void save(@NonNull Xml provisioning, @NonNull File file) {
		File folder = file.getParentFile();
		// A folder that can't be created is only logged, and the save is still tried.
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			LOG.error("Cannot create %s", folder);
		try {
			provisioning.save(file);
		} catch (IOException e) {
			// Failure is only logged; the caller is not told.
			LOG.error("Cannot store provisioning in %s: %s", file, e);
		}
	}

	private static void delete(@NonNull File file) {
		// listFiles returns null for a plain file or a missing one, so the recursion stops there.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		// Children are deleted first, because a folder must be empty before it can be deleted.
		if (file.exists() && !file.delete())
			LOG.warning("Cannot delete %s", file);
	}
}
