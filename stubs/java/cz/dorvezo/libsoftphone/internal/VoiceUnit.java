// Stand-in for the softphone SDK's voice unit: routes call audio through the platform's AudioManager, and to a
// Bluetooth headset through BluetoothSCO; no audio is captured or played.
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's call audio: which output call audio uses and whether the microphone is muted.
 */
public class VoiceUnit {
    private static final Log LOG = new Log(VoiceUnit.class);
    private static VoiceUnit sInstance;

    private final Context mContext;
    private final AudioManager mAudioManager;
    @Nullable private BluetoothAPI mBluetooth;
    private AudioRoute mRoute;

    private VoiceUnit(@NonNull Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            mBluetooth = new BluetoothSCO(this);
            mBluetooth.registerReceiver(new BluetoothAPI.BluetoothEventReceiver() {
                @Override
                void onBluetoothHeadsetConnected() {
                    onRouteChanged();
                }

                @Override
                void onBluetoothHeadsetDisconnected() {
                    onRouteChanged();
                }

                @Override
                void onAudioRouteStarted() {
                    onRouteChanged();
                }

                @Override
                void onAudioRouteStopped() {
                    onRouteChanged();
                }
            });
        } catch (BluetoothSCO.BluetoothUnavailableException e) {
            mBluetooth = null;
        }
        mRoute = readRoute();
    }

    /**
     * @return the voice unit of the running application; a new application (a new process) gets its own
     */
    @NonNull
    public static synchronized VoiceUnit getInstance() {
        Context context = AndroidUtil.getApplicationContext();
        if (sInstance == null || sInstance.mContext != context)
            sInstance = new VoiceUnit(context);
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
        Listeners observer = Instance.getObserver();
        if (observer != null)
            observer.dispatch(Listeners.OnAudioRouteChanged.class, l -> l.onAudioRouteChanged(route));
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
        if (mBluetooth != null && mBluetooth.isBluetoothHeadsetAvailable())
            routes.add(AudioRoute.Bluetooth);
        return routes.toArray(new AudioRoute[0]);
    }

    @NonNull
    public AudioRoute getRoute() {
        return readRoute();
    }

    /**
     * Switches call audio to the route; a route that is not available is refused. Bluetooth takes over once
     * the headset reports its SCO audio connected.
     */
    public void setRoute(@NonNull AudioRoute route) {
        boolean available = false;
        for (AudioRoute candidate : getAvailableRoutes())
            available |= candidate == route;
        if (!available) {
            LOG.warning("Audio route %s not available", route);
            return;
        }
        if (mBluetooth != null) {
            if (route == AudioRoute.Bluetooth)
                mBluetooth.startBluetoothRoute();
            else
                mBluetooth.stopBluetoothRoute();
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
        if (mBluetooth != null && mBluetooth.isBluetoothHeadsetAvailable() && mBluetooth.isBluetoothRouteStarted())
            return AudioRoute.Bluetooth;
        if (mAudioManager.isWiredHeadsetOn())
            return AudioRoute.Headset;
        return AudioRoute.Receiver;
    }
}
