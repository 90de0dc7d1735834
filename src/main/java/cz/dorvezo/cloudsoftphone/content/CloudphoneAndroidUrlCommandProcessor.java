package cz.dorvezo.cloudsoftphone.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import lombok.NonNull;

/**
 * Carries out application commands of the cloud application: a tab tag shows that tab of the home
 * screen, anything else goes to {@link CloudphoneContext#handleUrlCommand(String)}.
 */
public class CloudphoneAndroidUrlCommandProcessor extends AndroidUrlCommandProcessor {
	@Override
	protected boolean handleUrlCommand(@NonNull String command) {
		return CloudphoneContext.instance().handleUrlCommand(command);
	}

	@Override
	protected boolean isValidTabTag(@NonNull String command) {
		// Only tags listed in HomeActivity.TABS are shown as tabs.
		return HomeActivity.TABS.contains(command);
	}

	@Override
	protected boolean showTabWithId(String tag) {
		Context context = AndroidUtil.getContext();
		Intent intent = new Intent()
				.setComponent(new ComponentName(context, WelcomeWizardActivity.ALIAS_HOME))
				.putExtra(HomeActivity.EXTRA_TAB, tag);
		// Starting an activity from a context that is not an activity requires a new task.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Reports the command as handled once the start is requested.
		return true;
	}
}
