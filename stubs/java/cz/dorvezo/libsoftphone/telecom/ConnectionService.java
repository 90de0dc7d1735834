// Stand-in for the softphone SDK's telecom connection service: reports its lifecycle, places no telecom connections.
package cz.dorvezo.libsoftphone.telecom;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleDispatcher;

/**
 * The library's connection service for call integration with the system dialer. Subclasses choose where its
 * lifecycle is reported.
 */
public class ConnectionService extends android.telecom.ConnectionService {
    private ServiceLifecycleDispatcher mDispatcher;

    /**
     * @return the dispatcher told about this service's creation and destruction
     */
    @NonNull
    public ServiceLifecycleDispatcher createServiceStateDispatcher() {
        return new ServiceLifecycleDispatcher();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDispatcher = createServiceStateDispatcher();
        mDispatcher.onServiceCreated(this);
    }

    @Override
    public void onDestroy() {
        if (mDispatcher != null)
            mDispatcher.onServiceDestroyed(this);
        super.onDestroy();
    }
}
