package cz.dorvezo.softphone.content;

import cz.dorvezo.wizard.EulaFragmentBase;

/**
 * Gives the welcome wizard the EULA page showing the EULA of the theme.
 */
public class SoftphoneEulaFragmentFactory implements EulaFragmentBase.Factory {
	@Override
	public EulaFragmentBase newEulaFragment() {
		// The base fragment is used as is, with nothing added.
		return new EulaFragmentBase();
	}
}
