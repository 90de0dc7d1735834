package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shows a SIP log, given as {@link Intent#EXTRA_TEXT} by the screen that opens it.
 */
public class SipLogActivity extends Activity {
    private String mFullText = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text != null)
            mFullText = text;
    }

    /**
     * @return the whole log shown by this screen, empty when none was given
     */
    @NonNull
    public String getFullText() {
        return mFullText;
    }
}
