package cz.dorvezo.safetynet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;

/**
 * Tells the user that the device failed the integrity check. It is the only screen left once the
 * check fails, and closing the message closes it.
 */
public class SafetyNetVerificationFailedActivity extends android.app.Activity
{
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";

    /**
     * Both texts are shown as given. The activity opens in a new task that replaces the app's
     * current task, so back leads to no earlier screen of the app.
     */
    public static void start(@NonNull String title, @NonNull String message)
    {
        Context context = AndroidUtil.getApplicationContext();
        Intent intent = new Intent(context, SafetyNetVerificationFailedActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message)
                // Started from the application context after every activity was finished.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safetynet_failed);
        ((TextView) findViewById(R.id.safetynet_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.safetynet_message)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        // This is the only activity in its task, so OK leaves the app with no screen.
        findViewById(R.id.safetynet_ok).setOnClickListener(v -> finish());
    }
}
