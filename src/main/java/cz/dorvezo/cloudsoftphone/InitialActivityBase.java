package cz.dorvezo.cloudsoftphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/**
 * The login screen: shown while the application is not provisioned, it provisions it with the code
 * the user enters.
 */
public class InitialActivityBase extends Activity
{
    private static final Log LOG = new Log(InitialActivityBase.class);

    /** Provisioning of the application; set by the injector. */
    public ContextInterface mLoginContext;

    private EditText mCode;
    private TextView mError;
    private ThemeDownloader mThemeDownloader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loading the library carries out a reset asked for earlier, which may unprovision the
        // application, so it comes before the check.
        Application.loadLibrary();
        // The check has to come after loadLibrary, since that call may unprovision the
        // application.
        if (Application.instance().isProvisioned())
        {
            // proceed finishes this activity, so the login layout is never set.
            proceed();
            return;
        }
        setContentView(R.layout.login);
        mCode = findViewById(R.id.login_code);
        mError = findViewById(R.id.login_error);
        findViewById(R.id.login_sign_in).setOnClickListener(v -> signIn());
    }

    private void signIn()
    {
        // Trimmed, so a code made only of spaces counts as empty.
        String code = mCode.getText().toString().trim();
        if (code.isEmpty())
        {
            showError(R.string.login_code_empty);
            return;
        }
        Xml provisioning = ProvisioningServer.fetch(code);
        if (provisioning == null)
        {
            showError(R.string.login_code_unknown);
            return;
        }
        LOG.info("Provisioned with code %s", code);
        // Stored before onProvisioned, which starts the application with it.
        mLoginContext.setExternalProvisioning(provisioning);
        mLoginContext.onProvisioned();
        // Read after the provisioning is applied. An empty URL means the profile has no theme of
        // its own.
        String themeUrl = mLoginContext.getThemeUrl();
        if (themeUrl.isEmpty())
        {
            proceed();
            return;
        }
        // Without the profile's theme the application goes on with the shipped one.
        mThemeDownloader = new ThemeDownloader();
        mThemeDownloader.setCompletionCallback(success -> {
            if (success)
                Theme.instance().reload();
            else
                LOG.warning("Theme of the profile not downloaded from %s", themeUrl);
            proceed();
        });
        mThemeDownloader.downloadTheme(themeUrl, 0);
    }

    private void showError(@StringRes int message)
    {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }

    /** Starts the provisioned application; the wizard goes on home once it is done. */
    private void proceed()
    {
        Application.start();
        // The wizard opens next in every case, both after login and when the application is
        // already provisioned.
        startActivity(new Intent(this, WelcomeWizardActivity.class));
        finish();
    }
}
