/*
 * Tests Bluetooth SCO audio routing with a shadow headset that has one connected device.
 * pairHeadset must run first: it registers the headset proxy and then restarts the application so
 * audio routing starts with the headset present. The tests check the listed routes, picking
 * Bluetooth from the route dialog, and the fallback to Receiver when the headset disconnects. They
 * also check that switching away before SCO comes up keeps the route off Bluetooth, and that
 * unregistering early leaves the receiver count unchanged.
 */
package cz.dorvezo.libsoftphone.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.call.AudioRouteSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSCOTest {
    private static void idle() {
        // Advances a second of looper time so delayed routing and broadcast work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void pairHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // The proxy is set before the application restarts, so the restarted audio code sees a
        // connected headset.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        Instance.library = null;
        cz.dorvezo.app.Application.start();
        idle();
    }

    @Test
    public void routeLeftWhileItsScoComesUpStaysOff() {
        pairHeadset();
        Instance.Audio.setCallAudioRoute(AudioRoute.Bluetooth);
        // Receiver is picked before SCO has had time to come up; after idling, SCO coming up must
        // not switch the route back to Bluetooth.
        Instance.Audio.setCallAudioRoute(AudioRoute.Receiver);
        idle();
        assertEquals(AudioRoute.Receiver, Instance.Audio.getCurrentHardwareAudioRoute());
    }

    @Test
    public void releasedBeforeItsReceiverIsRegisteredLeavesNoneRegistered() throws Exception {
        pairHeadset();
        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The number of SCO state receivers before this instance exists, used as the baseline.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sco).size();
        BluetoothSCO bluetooth = new BluetoothSCO(VoiceUnit.getInstance());
        // Released right after construction; after idling, any receiver registration still pending
        // must not add to the baseline.
        bluetooth.unregisterReceiver();
        idle();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sco).size());
    }

    @Test
    public void pairedHeadsetIsARouteThatStartsScoAndFallsBackWhenItGoes() {
        Application app = RuntimeEnvironment.getApplication();
        pairHeadset();
        // With the headset paired, Bluetooth is listed last, after Receiver and Speaker.
        assertEquals(Arrays.asList(AudioRoute.Receiver, AudioRoute.Speaker, AudioRoute.Bluetooth),
                Arrays.asList(Instance.Audio.getAvailableCallAudioRoutes()));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AudioRouteSelectionDialog dialog = new AudioRouteSelectionDialog();
        dialog.show(activity.getSupportFragmentManager(), "routes");
        idle();
        ListView list = (ListView) dialog.getView();
        // Item 2 of the dialog's list is Bluetooth, matching the order checked above.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Choosing Bluetooth puts the audio manager in communication mode and makes Bluetooth the
        // hardware route.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioRoute.Bluetooth, Instance.Audio.getCurrentHardwareAudioRoute());

        // A disconnected headset must move the route back to Receiver and drop Bluetooth from the
        // listed routes.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        idle();
        assertEquals(AudioRoute.Receiver, Instance.Audio.getCurrentHardwareAudioRoute());
        assertEquals(List.of(AudioRoute.Receiver, AudioRoute.Speaker),
                Arrays.asList(Instance.Audio.getAvailableCallAudioRoutes()));
    }
}
