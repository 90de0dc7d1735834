/*
 * Creates the EULA fragment only when GuiContext holds a non-empty eulaUrl. Otherwise it marks the
 * EULA as agreed and returns null.
 */
package cz.dorvezo.cloudsoftphone.wizard;

import android.text.TextUtils;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.wizard.EulaFragmentBase;

/**
 * Produces a new instance of EulaFragment.
 */

public class CloudEulaFragmentFactory implements EulaFragmentBase.Factory{
	@Override public EulaFragmentBase newEulaFragment() {
		// A null or empty URL both count as missing.
		if(TextUtils.isEmpty(GuiContext.instance().eulaUrl.get())) {
			GuiContext.instance().eulaAgreed.set(true);
			return null;
		}

		return new CloudEulaFragment();
	}
}
