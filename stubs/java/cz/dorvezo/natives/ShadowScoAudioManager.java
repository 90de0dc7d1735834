// Stands in for the Bluetooth stack's answer to AudioManager's SCO requests: there is no radio here, so the headset's
// audio link comes up or goes down at once, announced by the broadcast the platform sends.
package cz.dorvezo.natives;

import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager shadow, with SCO requests answered.
 */
@Implements(AudioManager.class)
public class ShadowScoAudioManager extends ShadowAudioManager {
    @Implementation
    protected void startBluetoothSco() {
        announce(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    }

    @Implementation
    protected void stopBluetoothSco() {
        announce(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    }

    private static void announce(int state) {
        // Not sticky, unlike Android's: a receiver registered later misses it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }
}
