/*
 * Extends the softphone injector with cloudphone contexts and factories for login, reset and
 * URL-command activities, the EULA fragment, the theme and the reprovision action. Each override
 * calls super first and then branches on the object's runtime type. Because the base classes
 * dispatch through overridable methods, a WelcomeWizardActivity or BrowserFragment handled higher
 * up still ends up in this class's overrides.
 */
package cz.dorvezo.injector;

import androidx.annotation.NonNull;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.UrlCommandActivity;
import cz.dorvezo.cloudsoftphone.browser.UrlLoadingCallback;
import cz.dorvezo.cloudsoftphone.content.CloudphoneAndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.cloudsoftphone.reprovision.ReprovisionContext;
import cz.dorvezo.cloudsoftphone.reset.ResetContext;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragment;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragmentFactory;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.action.ReprovisionAction;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.theme.CloudphoneTheme;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.wizard.WelcomeWizardActivity;

public class CloudphoneInjector extends SoftphoneInjector
{

    @Override
	public void injectActivity(@NonNull Activity activity)
	{
		// The superclass dispatch handles WelcomeWizardActivity, which resolves to this class's
		// injectWelcomeWizardActivity.
		super.injectActivity(activity);
		// Only the first matching type is injected, so an activity that is both an
		// InitialActivityBase and a later type gets only the login context.
		if (activity instanceof InitialActivityBase)
			injectLoginActivity((InitialActivityBase) activity);
		else if (activity instanceof ResetActivity)
			injectResetActivity((ResetActivity) activity);
		else if (activity instanceof UrlCommandActivity)
			injectUrlCommandActivity((UrlCommandActivity)activity);
	}

	@Override
	protected void injectFragment(@NonNull Fragment fragment)
	{
		super.injectFragment(fragment);
		if (fragment instanceof CloudEulaFragment)
			injectCloudEulaFragment((CloudEulaFragment) fragment);
	}

	@Override
	protected void injectTheme(@NonNull Theme theme)
	{
		super.injectTheme(theme);
		if (theme instanceof CloudphoneTheme)
			injectCloudphoneTheme((CloudphoneTheme) theme);
	}

	@Override
	public void injectAction(@NonNull Action action)
	{
		super.injectAction(action);
		if (action instanceof ReprovisionAction) {
			injectReprovisionAction((ReprovisionAction)action);
		}
	}

    private void injectCloudphoneTheme(CloudphoneTheme theme)
    {
        theme.mContextInterface = new CloudphoneContextInterface();
    }

    private void injectCloudEulaFragment(CloudEulaFragment fragment)
    {
        // The EULA URL is read and its parameters are replaced each time the callback runs, not
        // when the fragment is injected.
        fragment.mCallback = () -> CloudphoneContext.instance().replaceUrlParams(CloudphoneContext.instance().eulaUrl.get());
    }

    private void injectLoginActivity(InitialActivityBase activity)
	{
		activity.mLoginContext = new CloudphoneContextInterface();
	}

	@Override
	protected void injectWelcomeWizardActivity(WelcomeWizardActivity activity)
	{
	    // Replaces the factory that SoftphoneInjector would set, so cloudphone wizards use the
	    // cloud EULA fragment.
	    activity.mEulaFactory = new CloudEulaFragmentFactory();
	}

	private void injectResetActivity(ResetActivity activity)
	{
		activity.mResetContext = new ResetContext();
	}

	private void injectUrlCommandActivity(UrlCommandActivity activity)
	{
		activity.mContextInterface = new CloudphoneContextInterface();
		activity.mAndroidUrlCommandProcessor = new CloudphoneAndroidUrlCommandProcessor();
	}

	@Override
	protected void injectBrowserFragment(BrowserFragment fragment)
	{
		// Reached through SoftphoneInjector.injectFragment; it replaces that class's lambda, which
		// returns false for every URL.
		fragment.mUrlLoadingCallback = new UrlLoadingCallback();
	}

	private void injectReprovisionAction(ReprovisionAction action)
	{
		action.mReprovisioningContext = new ReprovisionContext();
	}
}
