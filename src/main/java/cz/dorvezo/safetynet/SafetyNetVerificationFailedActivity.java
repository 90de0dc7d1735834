package cz.dorvezo.safetynet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Tells the user that the device failed the integrity check. It is the only screen left once the
 * check fails, and closing the message closes it.
 */
public class SafetyNetVerificationFailedActivity extends android.app.Activity
{
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";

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
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(EXTRA_TITLE))
                .setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
