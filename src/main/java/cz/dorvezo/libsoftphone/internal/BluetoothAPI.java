package cz.dorvezo.libsoftphone.internal;

interface BluetoothAPI {

    /**
     * Register receiver that gets called when a bluetooth headset is connected or disconnected...
     */
    void registerReceiver(BluetoothEventReceiver listener);

    boolean isBluetoothRouteStarted();

    /**
     * Is there an Active bluetooth headset we can use?
     */
    boolean isBluetoothHeadsetAvailable();

    void unregisterReceiver();

    void startBluetoothRoute();

    void stopBluetoothRoute();

    /**
     * Every callback is a no-op by default, so subclasses override only the events they need.
     */
    abstract class BluetoothEventReceiver {

        void onBluetoothHeadsetConnected()    {}

        void onBluetoothHeadsetDisconnected() {}

        void onAudioRouteStarted()            {}

        void onAudioRouteStopped()            {}
    }
}
