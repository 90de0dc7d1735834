/*
 * Maps each add-on to the string identifier given at construction, returned by getAddonId.
 */
package cz.dorvezo.softphone.addons;

public enum SoftphoneAddon {
	ZRTP("addon.zrtp"),
	WIFI_MAP("addon.wififinderautorenew");

	private String mAddonId;

	public String getAddonId() {
		return mAddonId;
	}

	SoftphoneAddon(String id) {
		mAddonId = id;
	}
}
