// Stand-in for the softphone SDK's voice unit: routes call audio through the platform's AudioManager; no audio
// is captured or played.
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's call audio: which output call audio uses and whether the microphone is muted.
 */
public class VoiceUnit {
    private static final Log LOG = new Log(VoiceUnit.class);
    private static VoiceUnit sInstance;

    private final AudioManager mAudioManager;
    private AudioRoute mRoute;

    private VoiceUnit(@NonNull Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mRoute = readRoute();
    }

    @NonNull
    public static synchronized VoiceUnit getInstance() {
        if (sInstance == null)
            sInstance = new VoiceUnit(AndroidUtil.getApplicationContext());
        return sInstance;
    }

    @NonNull
    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * Called when the hardware route may have changed, e.g. a Bluetooth headset came or went.
     */
    public void onRouteChanged() {
        AudioRoute route = readRoute();
        if (route == mRoute)
            return;
        LOG.info("Audio route %s -> %s", mRoute, route);
        mRoute = route;
    }

    /**
     * @return the routes call audio can take now, the earpiece and loudspeaker always among them
     */
    @NonNull
    public AudioRoute[] getAvailableRoutes() {
        List<AudioRoute> routes = new ArrayList<>();
        routes.add(AudioRoute.Receiver);
        routes.add(AudioRoute.Speaker);
        if (mAudioManager.isWiredHeadsetOn())
            routes.add(AudioRoute.Headset);
        for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                routes.add(AudioRoute.Bluetooth);
                break;
            }
        }
        return routes.toArray(new AudioRoute[0]);
    }

    @NonNull
    public AudioRoute getRoute() {
        return readRoute();
    }

    /**
     * Switches call audio to the route; a route that is not available is refused.
     */
    public void setRoute(@NonNull AudioRoute route) {
        boolean available = false;
        for (AudioRoute candidate : getAvailableRoutes())
            available |= candidate == route;
        if (!available) {
            LOG.warning("Audio route %s not available", route);
            return;
        }
        boolean bluetooth = route == AudioRoute.Bluetooth;
        if (bluetooth != mAudioManager.isBluetoothScoOn()) {
            if (bluetooth)
                mAudioManager.startBluetoothSco();
            else
                mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(bluetooth);
        }
        mAudioManager.setSpeakerphoneOn(route == AudioRoute.Speaker);
        onRouteChanged();
    }

    public boolean isMuted() {
        return mAudioManager.isMicrophoneMute();
    }

    public void setMuted(boolean muted) {
        mAudioManager.setMicrophoneMute(muted);
    }

    @NonNull
    private AudioRoute readRoute() {
        if (mAudioManager.isSpeakerphoneOn())
            return AudioRoute.Speaker;
        if (mAudioManager.isBluetoothScoOn())
            return AudioRoute.Bluetooth;
        if (mAudioManager.isWiredHeadsetOn())
            return AudioRoute.Headset;
        return AudioRoute.Receiver;
    }
}
