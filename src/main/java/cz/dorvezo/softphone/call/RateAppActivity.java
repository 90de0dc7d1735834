package cz.dorvezo.softphone.call;

import cz.dorvezo.app.Activity;

/**
 * Asks the user to rate the app; started after finished calls (SoftphoneApplication.startRateAppFlow).
 */
public class RateAppActivity extends Activity {
}
