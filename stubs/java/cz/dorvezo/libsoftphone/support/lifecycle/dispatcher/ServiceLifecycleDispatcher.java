// Stand-in for the softphone SDK's service lifecycle dispatcher: records the library's service lifecycle in the log.
package cz.dorvezo.libsoftphone.support.lifecycle.dispatcher;

import android.app.Service;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Receives the creation and destruction of the library's services.
 */
public class ServiceLifecycleDispatcher {
    private static final Log LOG = new Log(ServiceLifecycleDispatcher.class);

    public void onServiceCreated(@NonNull Service service) {
        LOG.debug("Service created: %s", service.getClass().getName());
    }

    public void onServiceDestroyed(@NonNull Service service) {
        LOG.debug("Service destroyed: %s", service.getClass().getName());
    }
}
