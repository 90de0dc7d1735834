package cz.dorvezo.softphone.app;

import cz.dorvezo.app.Activity;

/**
 * Base of the softphone's own screens (home, details, invitations, conversations).
 */
public abstract class SoftphoneActivity extends Activity {
}
