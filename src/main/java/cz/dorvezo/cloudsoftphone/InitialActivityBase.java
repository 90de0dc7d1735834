package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;

/**
 * The login screen: shown while the application is not provisioned, it provisions it with the code
 * the user enters.
 */
public class InitialActivityBase extends Activity
{
    /** Provisioning of the application; set by the injector. */
    public ContextInterface mLoginContext;
}
