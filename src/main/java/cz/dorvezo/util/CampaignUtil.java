/*
 * Obtains the install referrer and hands it to native code, preferring a copy saved earlier.
 * fetchReferrerInfo checks the in-memory value first, then SharedPreferences, and only if both are
 * empty connects an InstallReferrerClient. On success it saves the referrer and passes it to
 * native_setCampaignTrackingUrl. Static fields hold the cached URL, the client of a connection in
 * progress, and a flag that blocks further connection attempts once one has finished. A
 * SERVICE_DISCONNECTED setup result schedules one delayed retry on AndroidUtil.handler.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import lombok.NonNull;

public class CampaignUtil {

    /**
     * Preferences file name and key under which the referrer is kept across launches.
     */
    public static final String CAMPAIGN_RECEIVER_PREFERENCES = "CAMPAIGN_RECEIVER_PREFERENCES",
            CAMPAIGN_URL = "campaign_url";

    private static final Log LOG = new Log(CampaignUtil.class);

    /**
     * In-memory copy; null until it is loaded from preferences or fetched.
     */
    private static String sCampaignTrackingUrl;
    /**
     * Cleared after an OK result, a terminal error code, or the delayed retry. While it is false
     * and no URL is known, fetchReferrerInfo returns without connecting.
     */
    private static boolean sShouldFetchUrl = true;

    /**
     * Non-null only while a connection is in progress, so it also serves as the guard against
     * starting a second one.
     */
    private static InstallReferrerClient sReferrerClient;

    public static String getCampaignTrackingUrl() {
        return sCampaignTrackingUrl;
    }

    /**
     * The explicit check throws NullPointerException naming the argument. An empty string is not
     * written, so any value stored earlier is kept; apply() writes asynchronously.
     */
    private static void saveCampaignTrackingUrl(@NonNull String campaignTrackingUrl) {
        if(campaignTrackingUrl == null) {
            throw new NullPointerException("campaignTrackingUrl");
        }

        SharedPreferences sharedPreferences = AndroidUtil.getApplicationContext().getSharedPreferences(CAMPAIGN_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);

        if (!TextUtils.isEmpty(campaignTrackingUrl)) {
            sharedPreferences.edit().putString(CAMPAIGN_URL, campaignTrackingUrl).apply();
        }
    }

    /**
     * Returns null when nothing has been stored yet.
     */
    private static String loadReferrer() {
        SharedPreferences sharedPreferences = AndroidUtil.getApplicationContext().getSharedPreferences(CAMPAIGN_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CAMPAIGN_URL, null);
    }

    /**
     * Updates the cache and forwards the value to native code. Both happen on every call,
     * including the cached path at the end of fetchReferrerInfo.
     */
    private static void setCampaignTrackingUrl(@NonNull String campaignTrackingUrl) {
        if(campaignTrackingUrl == null) {
            throw new NullPointerException("campaignTrackingUrl");
        }

        sCampaignTrackingUrl = campaignTrackingUrl;
        native_setCampaignTrackingUrl(sCampaignTrackingUrl);
    }

    /**
     * Safe to call repeatedly. A known URL is sent to native code again on each call, and only a
     * missing one leads to a connection.
     */
    public static void fetchReferrerInfo() {
        if (sCampaignTrackingUrl == null) {
            sCampaignTrackingUrl = loadReferrer();
        }

        if (sCampaignTrackingUrl == null) {
            if (sReferrerClient != null) {
                LOG.debug("Already fetching referrer info, returning.");
                return;
            }
            // We've attempted to fetch the referrer info before, but didn't get it.  Don't try again
            if(!sShouldFetchUrl) {
                LOG.debug("We already attempted to fetch referrer info, returning.");
                return;
            }

            sReferrerClient = InstallReferrerClient.newBuilder(AndroidUtil.getApplicationContext()).build();
            sReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(final int responseCode) {
                    // Whatever the code, the lines after the switch end the connection and clear
                    // sReferrerClient, so a later call is not stopped by the "already fetching"
                    // guard.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                if (sReferrerClient != null) {
                                    ReferrerDetails response = sReferrerClient.getInstallReferrer();
                                    String referrerUrl = response.getInstallReferrer();
                                    // A null referrer still sets sShouldFetchUrl to false, so it is
                                    // not retried.
                                    if (referrerUrl != null) {
                                        saveCampaignTrackingUrl(referrerUrl);
                                        setCampaignTrackingUrl(referrerUrl);
                                    }
                                    // Set even when the referrer is null, so a connection that
                                    // succeeded is never repeated.
                                    sShouldFetchUrl = false;
                                } else {
                                    LOG.debug("Error Fetching referrer info.  ReferrerClient is null");
                                }
                            } catch (RemoteException e) {
                                LOG.debug("Exception while getting install referrer:\n" + e);
                            }
                            break;
                        // These codes are treated as final, and no further attempt is made.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                            sShouldFetchUrl = false;
                            LOG.debug("Reached error state when fetching referrer info, response code " + responseCode);
                            break;
                        // The retry runs after 5000 ms, and sShouldFetchUrl is set only after that
                        // call, so the retry itself may still connect.
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                            // Try again
                            AndroidUtil.handler.postDelayed(() -> {
                                CampaignUtil.fetchReferrerInfo();
                                sShouldFetchUrl = false;
                            }, 5000L);
                            break;

                    }
                    // endConnection is called only while the client still reports ready; clearing
                    // the field afterwards lets the delayed retry pass the in-progress check.
                    if (sReferrerClient != null && sReferrerClient.isReady()) {
                        sReferrerClient.endConnection();
                    }
                    sReferrerClient = null;
                }

                // A disconnect after setup is ignored here; retries only follow a
                // SERVICE_DISCONNECTED setup result.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
            return;
        }

        // We've already gotten the referrer for this install session
        LOG.debug("Already have referrer info, returning.");
        // Sends the known URL to native code again, so native code receives it in every session.
        setCampaignTrackingUrl(sCampaignTrackingUrl);
    }

    /**
     * Implemented in native code; it receives the referrer string.
     */
    public static native void native_setCampaignTrackingUrl(@NonNull String campaignTrackingUrl);
}
