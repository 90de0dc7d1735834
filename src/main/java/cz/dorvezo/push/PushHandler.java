package cz.dorvezo.push;

/**
 * Connects the application to a push notification service.
 */
public abstract class PushHandler
{
    /**
     * Registers this device with the push service. Called on start and whenever a network comes
     * up, so it must be safe to call repeatedly.
     */
    public abstract void register();
}
