package cz.dorvezo.push;

/**
 * Used when push notifications are disabled or no push service is available: registers nothing,
 * so incoming calls rely on the kept-alive connection.
 */
public class DummyPushHandler extends PushHandler
{
    /**
     * Empty, so the repeated calls that PushHandler allows have no effect.
     */
    @Override
    public void register()
    {
    }
}
