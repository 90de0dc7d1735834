package cz.dorvezo.forms.action;

import androidx.annotation.MainThread;

import cz.dorvezo.injector.Injector;

/**
 * An action a form offers (for example a button in settings). Its dependencies come from the
 * {@link Injector} when it is created.
 */
public abstract class Action {
    protected Action() {
        // Subclass fields without initialisers keep what is injected here.
        Injector injector = Injector.instance();
        if (injector != null)
            injector.inject(this);
    }

    /**
     * Carries out the action.
     */
    @MainThread
    public abstract void perform();
}
