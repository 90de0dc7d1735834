package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

/**
 * Editor of number rewriting rules, as their XML text. Started for a result with the extras
 * "INTENT_EXTRA_REWRITING_TYPE", "INTENT_EXTRA_REWRITING_DATA" (the rules) and "LABEL" (the
 * title's string resource id, in decimal); saving returns the edited rules under
 * "INTENT_EXTRA_REWRITING_DATA", going back returns nothing.
 */
public class NumberRewritingActivity extends Activity {
    public static final String EXTRA_DATA = "INTENT_EXTRA_REWRITING_DATA";

    private EditText mRules;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_rewriting);
        mRules = findViewById(R.id.rules);
        mRules.setText(getIntent().getStringExtra(EXTRA_DATA));
        String label = getIntent().getStringExtra("LABEL");
        // Only a decimal resource id sets the title; any other text keeps the default title.
        if (label != null && TextUtils.isDigitsOnly(label))
            setTitle(Integer.parseInt(label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // This menu provides action_done, which saves the rules below.
        getMenuInflater().inflate(R.menu.account_menu, menu);
        ViewUtil.API.applyFontToMenu(menu, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home behaves like back: no result is set, so the caller gets RESULT_CANCELED and no
            // data.
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_done) {
            // The text goes back exactly as typed; it is not checked here.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, mRules.getText().toString()));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
