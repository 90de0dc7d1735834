package cz.dorvezo.cloudsoftphone.browser;

import android.net.Uri;

import androidx.annotation.NonNull;

import cz.dorvezo.broswer.BrowserClient;
import cz.dorvezo.cloudsoftphone.content.CloudphoneAndroidUrlCommandProcessor;

/**
 * Lets links in the browser tab carry application commands: a link that is not a web address is
 * offered to the command processor first, and the browser handles it as usual when it is no
 * command.
 */
public class UrlLoadingCallback implements BrowserClient.UrlLoadingCallback
{
    private final CloudphoneAndroidUrlCommandProcessor mProcessor = new CloudphoneAndroidUrlCommandProcessor();

    @Override
    public boolean shouldOverrideUrlLoading(@NonNull String url)
    {
        String scheme = Uri.parse(url).getScheme();
        // No scheme, or http/https in any case: false lets the browser load the link itself.
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            return false;
        // False when the link is no command, so the browser then handles it as usual.
        return mProcessor.processCommandUrl(url);
    }
}
