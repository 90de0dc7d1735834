/*
 * Routes call audio to a Bluetooth headset over SCO. The constructor asks for the HEADSET profile
 * proxy; once it connects, BluetoothReceiver registers for headset and SCO broadcasts, keeps
 * mIsBTHeadsetConnected and mIsAudioRouteActive current and passes changes to the registered
 * BluetoothEventReceivers. startBluetoothRoute and stopBluetoothRoute give a target state to
 * ScoStateChanger. ScoStateChanger calls the AudioManager SCO methods repeatedly on
 * AndroidUtil.handler until the broadcast-driven flag matches the target or its attempts run out,
 * then calls VoiceUnit.onRouteChanged. Apart from their initial false, both flags are written only
 * in the broadcast and profile callbacks, so the changer polls them and never sets them.
 */
package cz.dorvezo.libsoftphone.internal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;

/**
 * Handles all the bluetooth communication
 */
@SuppressLint("MissingPermission")
class BluetoothSCO implements BluetoothAPI {
    public final static Log LOG = new Log(BluetoothSCO.class);
    private final VoiceUnit              mVoiceUnit;
    private final BluetoothReceiver      mBTReceiver;
    private final BluetoothAdapter       mBTAdapter;
    private final ScoStateChanger        mStateChanger = new ScoStateChanger();
    /**
     * Listeners are called in registration order and cleared by unregisterReceiver. Duplicates are
     * not filtered, so a listener added twice is called twice.
     */
    private       ArrayList<BluetoothEventReceiver> mReceivers;
    private       boolean                           mIsBTHeadsetConnected;
    private       boolean                           mIsAudioRouteActive;
    /**
     * This is the headset profile proxy. It is set in onServiceConnected and cleared on profile
     * disconnect or in unregisterReceiver, and initializeReceiver does nothing while it is null.
     */
    private       BluetoothHeadset                  mBTHeadset;
    /**
     * Records whether the broadcast receiver was actually registered with the application context,
     * so unregisterReceiver unregisters it only after a registration and only once.
     */
    private       boolean                           mIsReceiverRegistered;

    /**
     * Instantiate the bluetooth object.
     */
    BluetoothSCO(VoiceUnit voiceUnit) throws BluetoothUnavailableException {
        mVoiceUnit = voiceUnit;

        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the constructor throws, so the caller gets no instance. A disabled
        // adapter is only logged, and the object is still built.
        if (mBTAdapter == null) {
            LOG.warning("Bluetooth - Device does not support bluetooth!");
            throw new BluetoothUnavailableException();
        }
        if (!mBTAdapter.isEnabled()) {
            LOG.info("Bluetooth - Bluetooth adapter is not enabled");
        }
        mBTReceiver = new BluetoothReceiver();
        mIsBTHeadsetConnected = false;
        mIsAudioRouteActive = false;
        mReceivers = new ArrayList<>();

        // The proxy arrives asynchronously in BluetoothReceiver.onServiceConnected. Until then no
        // broadcasts are received and isBluetoothHeadsetAvailable returns false.
        mBTAdapter.getProfileProxy(AndroidUtil.getContext(), mBTReceiver, BluetoothProfile.HEADSET);
    }

    /**
     * Register new bluetooth Event Receiver
     */
    public void registerReceiver(BluetoothEventReceiver br) {
        mReceivers.add(br);
    }

    public boolean isBluetoothRouteStarted() {
        return mIsAudioRouteActive;
    }

    public boolean isBluetoothHeadsetAvailable() {
        return mIsBTHeadsetConnected;
    }

    /**
     * Unregister the broadcast receiver registered once the headset profile connected
     */
    @Override
    public void unregisterReceiver() {
        // The broadcast receiver is registered only 200 ms after the proxy connects, so it is
        // unregistered only when it was registered; clearing mBTHeadset stops a pending
        // registration.
        mReceivers.clear();
        if (mBTHeadset != null) {
            mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBTHeadset);
            mBTHeadset = null;
        }
        if (mIsReceiverRegistered) {
            AndroidUtil.getApplicationContext().unregisterReceiver(mBTReceiver);
            mIsReceiverRegistered = false;
        }
    }

    public void startBluetoothRoute() {
        LOG.info("Bluetooth - startBluetoothRoute()");

        // A connected headset must have been seen, either through a broadcast or through the
        // connected-device check in initializeReceiver. Without one, no SCO attempt starts and no
        // listener or VoiceUnit is told.
        if (!isBluetoothHeadsetAvailable()) {
            LOG.warning("Bluetooth - No headset connected");
            return;
        }

        // The audio manager is put into communication mode before any SCO request is made.
        if (mVoiceUnit.getAudioManager().getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            LOG.warning("Bluetooth - AudioManager not in MODE_IN_COMMUNICATION! Setting now...");
            mVoiceUnit.getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        // This starts the first attempt at once, unless the route is already active with no loop
        // running or a start is already the pending target.
        mStateChanger.change(true);
    }

    public void stopBluetoothRoute() {
        LOG.info("Bluetooth - stopBluetoothRoute()");
        // Stopping is skipped when no route is active or being started, but change() would also
        // ignore it in that case.
        if (!mIsAudioRouteActive && !mStateChanger.mDesired) { return; }

        LOG.info("Bluetooth - stopping bluetooth route");
        mStateChanger.change(false);
    }

    class BluetoothUnavailableException extends Exception {}

    /**
     * will change the state of connected BT device.
     * This happens with delays and is polling the current state several times
     */
    private class ScoStateChanger {
        /**
         * Attempts are 200 ms apart. With 20 attempts the first runs at once and the last about 19
         * × 200 = 3800 ms later.
         */
        private static final int ATTEMPT_DELAY        = 200;
        private static final int NUMBER_OF_ATTEMPTS   = 20;

        /**
         * A value of zero means no loop is running, and a positive value means a delayed run is
         * pending.
         */
        private int     mAttemptsLeft = 0;
                /**
                 * This is the target route state. It is package-private so that stopBluetoothRoute
                 * can read it, and stop() resets it to the actual state.
                 */
                boolean mDesired;

        private void stop(boolean success) {
            if (success) {
            // If success is found on the k-th run, mAttemptsLeft is 21 - k, so 20 - (21 - k) + 1
            // prints k. Success at the very first check prints 1.
            LOG.info("Bluetooth - SCO update finished successfully in " + (NUMBER_OF_ATTEMPTS - mAttemptsLeft + 1) + " attempts. Current state: " + mIsAudioRouteActive);
            } else {
                LOG.warning("Bluetooth - SCO update failed. Current state is: " + mIsAudioRouteActive);
            }
            mAttemptsLeft = 0;
            // After a failure the target falls back to the actual state. A later change() with the
            // same target then starts a new loop instead of being ignored as already pending.
            mDesired = mIsAudioRouteActive;
        }

        private void run() {
            // A broadcast between delayed runs may already have brought the flag to the target. In
            // that case VoiceUnit is told and the loop ends without another SCO call.
            if (mDesired == mIsAudioRouteActive) {
                mVoiceUnit.onRouteChanged();
                stop(true);
                return;
            }

            // The SCO request is repeated on every attempt, not made just once.
            if (mDesired) {
                mVoiceUnit.getAudioManager().startBluetoothSco();
            } else {
                mVoiceUnit.getAudioManager().stopBluetoothSco();
            }

            // The flag changes only in the broadcast and profile callbacks, so this check and the
            // one at the top of the next run see the results of earlier requests.
            if (isBluetoothRouteStarted() == mDesired) {
                mVoiceUnit.onRouteChanged();
                stop(true);
                return;
            }
            // The decrement comes first. With 20 attempts, runs 1 to 19 each schedule another run,
            // and run 20 reaches 0 and reports failure.
            if (--mAttemptsLeft > 0) {
                AndroidUtil.handler.postDelayed(this::run, ATTEMPT_DELAY);
            } else {
                stop(false);
            }
        }

        /**
         * Does nothing if this target is already pending, or already active with no loop running. A
         * new target during a running loop refills the attempt budget, and the pending delayed run
         * picks up the new mDesired.
         */
        private void change(final boolean desired) {
            // Example: initially mDesired is false and the route is inactive, so change(false)
            // returns at the first test. Once a loop has ended with the route active, change(true)
            // returns too.
            if (mDesired == desired ||
                    mAttemptsLeft == 0 && mIsAudioRouteActive == desired) {
                return;
            }
            mDesired = desired;

            if (mAttemptsLeft > 0) {
                // Already running, it will do the change
                mAttemptsLeft = NUMBER_OF_ATTEMPTS;
            } else {
                // Initial run
                mAttemptsLeft = NUMBER_OF_ATTEMPTS;
                // The first attempt runs synchronously inside startBluetoothRoute or
                // stopBluetoothRoute, and the later attempts run on the handler.
                run();
            }
        }
    }

    /**
     * Handles connection/disconnection of bluetooth headsets
     */
    private class BluetoothReceiver extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

        /////////////////////////////////////////////////
        // BroadcastReceiver interface implementation  //
        /////////////////////////////////////////////////

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only the actions added in getIntentFilter are delivered here, and a null action is
            // ignored.
            if (action == null) {
                return;
            }

            switch (action) {
                // This action is registered but ignored. The route state comes only from the SCO
                // broadcast below.
                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                    break;

                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra reads as 0. STATE_CONNECTING is ignored quietly, and any
                    // other state, such as disconnecting, is logged as unknown and leaves the flag
                    // unchanged.
                    int curState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                    if (curState == BluetoothHeadset.STATE_CONNECTED) {
                        LOG.info("BluetoothReceiver - headset connected");
                        setBTHeadsetConnection(true);
                    } else if (curState == BluetoothHeadset.STATE_DISCONNECTED) {
                        LOG.info("BluetoothReceiver - headset disconnected");
                        setBTHeadsetConnection(false);
                    } else if (curState != BluetoothHeadset.STATE_CONNECTING) {
                        LOG.warning("BluetoothReceiver - headset unknown state changed: " + curState);
                    }
                    break;

                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                    int curScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                    if (curScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        LOG.info("BluetoothReceiver - headset SCO audio state connected - bluetooth route started");
                        setBTHeadsetScoConnection(true);
                    } else if (curScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        LOG.info("BluetoothReceiver - headset SCO audio state disconnected - bluetooth route stopped");
                        setBTHeadsetScoConnection(false);

                    } else if (curScoState == AudioManager.SCO_AUDIO_STATE_ERROR) {
                        // An SCO error is handled like a disconnect. A pending start attempt keeps
                        // retrying until its attempts are used up.
                        LOG.info("BluetoothReceiver - headset SCO audio state error - bluetooth route stopped");
                        setBTHeadsetScoConnection(false);
                    } else {
                        LOG.warning("BluetoothReceiver - headset unknown SCO state changed: " + curScoState);
                    }
                    break;
            }
        }

        //////////////////////////////////////////
        // BluetoothProfile.ServiceListener
        //////////////////////////////////////////
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET) return;

            LOG.info("Bluetooth - HEADSET profile disconnected");
            // Clearing mBTHeadset makes a pending initializeReceiver return. The flags are reset
            // directly, without notifying listeners or VoiceUnit.
            mBTHeadset = null;
            mIsBTHeadsetConnected = false;
            mIsAudioRouteActive = false;
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) return;

            LOG.info("Bluetooth - HEADSET profile connected");
            mBTHeadset = (BluetoothHeadset)proxy;
            LOG.info("Bluetooth - Registering receiver");
            // The receiver is registered 200 ms later on AndroidUtil.handler, not inside this
            // callback.
            AndroidUtil.handler.postDelayed(this::initializeReceiver, 200);
        }

        /////////////////
        //Private methods
        /////////////////

        private IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            return intentFilter;
        }

        private void initializeReceiver() {
            // Sanity Check: Make sure that there is actually a headset proxy and everything
            // is ready.
            if (mBTHeadset == null) {
                return;
            }
            // Register for the broadcasts
            IntentFilter intentFilter = getIntentFilter();
            // The receiver is registered on the application context, which is the same context
            // unregisterReceiver uses to unregister it.
            AndroidUtil.getApplicationContext().registerReceiver(mBTReceiver, intentFilter);
            mIsReceiverRegistered = true;
            // A headset that was connected before registration sends no new connection broadcast,
            // so the proxy's device list is checked once here. Only the connected case is applied.
            if (mBTHeadset.getConnectedDevices().size() > 0) {
                LOG.info("Bluetooth - From sticky state - bt headset connected");
                setBTHeadsetConnection(true);
            }
        }

        /**
         * @param isConnected Sets whether the bluetooth headset is connected.
         */
        private void setBTHeadsetConnection(boolean isConnected) {
            // The flag is set at once, so startBluetoothRoute sees it immediately.
            // setBluetoothScoOn and the listener callbacks run 700 ms later with the captured
            // value, so a quick connect and disconnect post two tasks that run in that order.
            mIsBTHeadsetConnected = isConnected;
            LOG.info("Bluetooth - Headset " + (isConnected ? "CONNECTED" : "DISCONNECTED"));
            AndroidUtil.handler.postDelayed(() -> {
                mVoiceUnit.getAudioManager().setBluetoothScoOn(isConnected);

                for (BluetoothEventReceiver r : mReceivers) {
                    if (isConnected) {
                        r.onBluetoothHeadsetConnected();
                    } else {
                        r.onBluetoothHeadsetDisconnected();
                    }
                }
            }, 700);
        }

        /**
         * Updates the audio route state and notifies the registered receivers.
         *
         * @param isConnected whether the SCO audio channel is connected
         */
        private void setBTHeadsetScoConnection(boolean isConnected) {

            // Listeners are called synchronously. A running ScoStateChanger sees the new flag on
            // its next run.
            mIsAudioRouteActive = isConnected;
            for (BluetoothEventReceiver r : mReceivers) {
                if (isConnected) {
                    r.onAudioRouteStarted();
                } else {
                    r.onAudioRouteStopped();
                }
            }
        }
    }
}
