package cz.dorvezo.forms.action;

import androidx.annotation.MainThread;

import cz.dorvezo.ali.Log;

/**
 * Downloads the provisioning again and applies it. How that is done is given by the injected
 * {@link ReprovisioningContext}; without one (a flavour that is not provisioned) it does nothing.
 */
public class ReprovisionAction extends Action {
    private static final Log LOG = new Log(ReprovisionAction.class);

    /**
     * Starts reprovisioning; set by the injector.
     */
    public interface ReprovisioningContext {
        @MainThread void reprovision();
    }

    /**
     * Public and without an initialiser, so the value set by Action's constructor injection stays
     * in place.
     */
    public ReprovisioningContext mReprovisioningContext;

    @Override
    public void perform() {
        // Null when the injector had nothing to give, or when there was no injector at all.
        if (mReprovisioningContext == null) {
            LOG.warning("Reprovisioning is not available");
            return;
        }
        mReprovisioningContext.reprovision();
    }
}
