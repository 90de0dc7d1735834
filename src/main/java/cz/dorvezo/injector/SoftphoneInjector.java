/*
 * Adds softphone defaults on top of the base injector: a softphone EULA factory for welcome
 * wizards and a URL loading callback for browser fragments.
 */
package cz.dorvezo.injector;

import androidx.annotation.NonNull;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.content.SoftphoneEulaFragmentFactory;
import cz.dorvezo.wizard.WelcomeWizardActivity;

public class SoftphoneInjector extends Injector
{
	@Override
	protected void injectWelcomeWizardActivity(WelcomeWizardActivity activity) {
		activity.mEulaFactory = new SoftphoneEulaFragmentFactory();
	}

	@Override
	protected void injectFragment(@NonNull Fragment fragment)
	{
		super.injectFragment(fragment);
		// Dispatches through an overridable method, so subclasses such as CloudphoneInjector can
		// supply their own callback.
		if (fragment instanceof BrowserFragment)
			injectBrowserFragment((BrowserFragment)fragment);
	}

	protected void injectBrowserFragment(BrowserFragment fragment)
	{
		// The callback returns false for every URL.
		fragment.mUrlLoadingCallback = url -> false;
	}
}
