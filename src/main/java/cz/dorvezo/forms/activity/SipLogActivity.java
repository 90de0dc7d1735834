package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Shows the library's SIP log, as it was when the screen opened.
 */
public class SipLogActivity extends Activity {
    /**
     * "" until onCreate has run.
     */
    private String mFullText = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_log);
        // Read once here; later log lines do not appear, and getFullText returns this same
        // snapshot.
        mFullText = Instance.SipLog.getText();
        ((TextView) findViewById(R.id.log_text)).setText(mFullText);
    }

    /**
     * @return the whole log shown by this screen
     */
    @NonNull
    public String getFullText() {
        return mFullText;
    }
}
