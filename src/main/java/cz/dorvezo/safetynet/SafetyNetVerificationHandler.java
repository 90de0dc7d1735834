/*
 * Verifies device integrity through the SafetyNet attestation API before the app may keep running.
 * checkDeviceSafetyNetAttestation needs Google Play services and a configured API key, then sends
 * a fresh nonce to the attestation service. If no network is available, it registers itself as a
 * network listener, and onNetworkChangeDetected repeats the check once a network appears.
 * onSuccess decodes the signed response, compares its nonce with the one sent and checks the
 * integrity flags, while onFailure maps the API status code to a message. Failures shown to the
 * user go through handleError, which finishes all activities and opens
 * SafetyNetVerificationFailedActivity with a title and message.
 */
package cz.dorvezo.safetynet;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetStatusCodes;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.Util;

public class SafetyNetVerificationHandler implements Listeners.OnNetworkChangeDetected
{
    private static final Log LOG = new Log(SafetyNetVerificationHandler.class);
    /**
     * Context handed to the SafetyNet client; set once in the constructor.
     */
    private Context mContext;

    public Context getContext() {
        return mContext;
    }

    public SafetyNetVerificationHandler(Context context)
    {
        mContext = context;
    }

    /**
     * Entry point of the check, also re-entered from onNetworkChangeDetected. With no Play
     * services the app is shut down, with no API key the misconfiguration error is shown, and
     * otherwise the attestation request is sent or deferred until a network exists.
     */
    public void checkDeviceSafetyNetAttestation() {

        LOG.debug("About to check device integrity");
        if (Util.isGooglePlayServicesAvailable(13000000)) {

            final String safetyNetApiKey = getString(R.string.safety_net_api_key);
            if (TextUtils.isEmpty(safetyNetApiKey)) {
                LOG.error("Safety net api key not available!");
                handleError(
                        getString(R.string.error),
                        getString(
                                R.string.net_safety_misconfigured_msg,
                                getString(R.string.net_safety_verification_error)));
            }
            else {
                // Removing this listener before either branch keeps it registered only while
                // waiting for a network: once a request is sent it no longer reacts to network
                // changes, and the offline branch below registers it again.
                Application.listeners.unregister(this);
                if (Instance.Network.get() != Network.None) {
                    // A new nonce per request lets onSuccess tie the signed response to this exact
                    // call; the success lambda captures it for that comparison.
                    final byte[] nonce = Util.generateNonce();
                    SafetyNet.getClient(getContext())
                            .attest(nonce, safetyNetApiKey)
                            .addOnSuccessListener(response -> onSuccess(response, nonce))
                            .addOnFailureListener(this::onFailure)
                            .addOnCompleteListener(task -> {});
                }
                else {
                    Application.listeners.register(this);
                }
            }
        } else {
            // Without Google Play services the device cannot be verified, so terminate the application
            LOG.error("Play services not available, finishing all activities!");

            // in case the termination will not happen
            finishAllActivities();

            // The application's own terminator is used while it is running; System.exit is the
            // fallback when it is not.
            if (Application.isRunning()) {
                Application.terminator.execute();
            } else {
                System.exit(0);
            }
        }
    }

    private void onSuccess(@NonNull SafetyNetApi.AttestationResponse response, @NonNull byte[] nonce) {

        // The JWS result is decoded into its JSON payload, which carries the nonce and the
        // integrity flags read below.
        final String signedAttestationJWT = response.getJwsResult();
        final Json.Dict parsedSignedAttestation =
                Json.parse(Util.decodeJws(signedAttestationJWT)).asDict();

        // The nonce echoed inside the signed payload; it must match the bytes generated before the
        // request.
        final String noncePayload = parsedSignedAttestation.get("nonce").asString();

        // if the nonce validation is successful, proceed with other checks

        if (!Util.areNoncesEqual(nonce, noncePayload) ||
            isTamperedDeviceResponse(parsedSignedAttestation))  {
            // the response is not the one asked for, or the device failed the integrity check
            handleError(
                    getString(R.string.net_safety_rooted_device),
                    getString(R.string.net_safety_rooted_device_msg));
            finishAllActivities();
        }
    }

    /**
     * Returns true when either ctsProfileMatch or basicIntegrity is false. asBool(false) makes a
     * missing field count as false, so a payload without these flags is treated as tampered. For
     * example, basicIntegrity true with ctsProfileMatch false yields true.
     */
    private boolean isTamperedDeviceResponse(@NonNull Json.Dict parsedSignedAttestationService) {

        // ctsProfileMatch : means that device verifies CTS profile matching
        // basicIntegrity : can be true even if ctsProfileMatch is false
        final boolean wasDeviceApprovedByAttestationService =
                parsedSignedAttestationService.get("ctsProfileMatch").asBool(false);
        final boolean contextChecksPassed =
                parsedSignedAttestationService.get("basicIntegrity").asBool(false);
        return !contextChecksPassed    || !wasDeviceApprovedByAttestationService;
    }

    private void onFailure(@NonNull Exception exception) {

        // Generic verification-error text, passed as the format argument into each specific
        // message below.
        final String message = getString(R.string.net_safety_verification_error);
        if (exception instanceof ApiException) {

            final ApiException apiException = (ApiException) exception;
            // Sign-in, network and developer (configuration) errors get their own titles and
            // messages. Any other status code, and any exception that is not an ApiException,
            // falls back to the general message.
            switch (apiException.getStatusCode()) {
                case SafetyNetStatusCodes.SIGN_IN_REQUIRED:
                    handleError(
                            getString(R.string.net_safety_not_signed_in),
                            getString(R.string.net_safety_not_signed_in_msg, message));
                    break;
                case SafetyNetStatusCodes.NETWORK_ERROR:
                    handleError(
                            getString(R.string.alert_no_network),
                            getString(R.string.net_safety_no_network_msg, message));
                    break;
                case SafetyNetStatusCodes.DEVELOPER_ERROR:
                    handleError(
                            getString(R.string.error),
                            getString(
                                    R.string.net_safety_misconfigured_msg,
                                    message));
                    break;
                default:
                    handleError(
                            getString(R.string.error),
                            getString(R.string.net_safety_general_msg, message));
            }
        }
        else {
            handleError(
                    getString(R.string.error),
                    getString(R.string.net_safety_general_msg, message));
        }
    }

    private String getString(@StringRes int resId) {
        return AndroidUtil.getString(resId);
    }

    private String getString(@StringRes int resId, Object... format) {
        return AndroidUtil.getString(resId, format);
    }

    /**
     * Finishes the open activities first, then starts the failure screen with the given title and
     * message.
     */
    private void handleError(final String title, final String message) {
        finishAllActivities();
        SafetyNetVerificationFailedActivity.start(title, message);
    }

    private void finishAllActivities() {
        Activity.finishAll();
    }

    @Override
    public void onNetworkChangeDetected(@NonNull Network network) {
        // Only a real network triggers a new attempt; a change to Network.None keeps waiting.
        if (network != Network.None) {
            checkDeviceSafetyNetAttestation();
        }
    }
}
