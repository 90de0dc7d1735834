package cz.dorvezo.cloudsoftphone;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.AndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;

/**
 * Receives an application command as a link (the intent's data), carries it out and closes.
 */
public class UrlCommandActivity extends Activity
{
    private static final Log LOG = new Log(UrlCommandActivity.class);

    /** Set by the injector. */
    public ContextInterface mContextInterface;
    /** Set by the injector. */
    public AndroidUrlCommandProcessor mAndroidUrlCommandProcessor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Commands act on the provisioned application, which is started for them.
        if (uri == null)
            LOG.warning("No command given");
        else if (!mContextInterface.getProvisioningFile().exists())
            LOG.warning("Command %s ignored: not provisioned", uri);
        else
        {
            // Started only once the provisioning file exists, so a command never runs on an
            // unprovisioned application.
            Application.start();
            if (!mAndroidUrlCommandProcessor.processCommandUri(uri))
                LOG.warning("Command %s not handled", uri);
        }
        // Finished in every case; this activity never sets a screen.
        finish();
    }
}
