/*
 * Lets the user create or edit a custom dial action made of a display title and a set of
 * number-rewriting rules. onCreate either starts a blank item or clones a stored one by index, and
 * builds mNumberRewriter from that item's rewriting XML. Tapping the rewriting view sends the
 * current rules to NumberRewritingActivity, and onActivityResult replaces mNumberRewriter with the
 * rules that come back. The done action checks the rules and the title, merges both into mItem and
 * saves it through storage, and the screen closes only when the save succeeds.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.ViewUtil;

/**
 * Used for adding and editing custom Dial Actions.
 */
public class EditDialActionActivity extends Activity
{
    /**
     * Index of the stored dial action to edit; when the extra is absent the default of -1 means a
     * new action is being added.
     */
    public static final String EXTRA_DIAL_ACTION_INDEX = "DIAL_ACTION_INDEX";

    private TextInputEditText mTitleTextView;
    private TextView mNumberRewritingView;
    private NRewriting mNumberRewriter = null;

    /**
     * Working copy of the action. An existing one is cloned, so edits reach storage only through
     * saveActionItem.
     */
    private DialActionItem mItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dial_action_edit);
        mTitleTextView = findViewById(R.id.title);
        mNumberRewritingView = findViewById(R.id.number_rewriting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Request code 1003 is not checked in onActivityResult, so any OK result that carries
        // rules is applied.
        mNumberRewritingView.setOnClickListener(view -> startActivityForResult(createIntent(), 1003));

        int dialActionIndex = getIntent().getIntExtra(EXTRA_DIAL_ACTION_INDEX, -1);
        if (dialActionIndex == -1)
        {
            mItem = new DialActionItem(MergeableNodeAttributes.gui());
        }
        else
        {
            mItem = Instance.Storage.DialAction.getActionItem(dialActionIndex).clone();
            mTitleTextView.setText(mItem.getDisplayName());
        }
        // The rewriter is built once from the item. After this, rule changes reach it only through
        // onActivityResult.
        mNumberRewriter = new NRewriting(mItem.getRewritingXml());
    }

    @Override
    public @MainThread boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.action_done)
        {
            saveAndClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveAndClose()
    {
        // Checks run in order: rules first, then the title. The first failure shows a toast and
        // keeps the screen open with nothing saved.
        if (mNumberRewriter.getRuleCount() == 0)
        {
            AndroidUtil.toast(true, R.string.add_rewriting_rule);
            return;
        }
        if (TextUtils.isEmpty(mTitleTextView.getText()))
        {
            AndroidUtil.toast(true, R.string.dial_action_custom_title_missing);
            return;
        }
        // Values are merged into mItem only after both checks pass. If the save then fails, mItem
        // keeps the merged values and a later tap merges them again.
        mItem.mergeValue("displayName", mTitleTextView.getText().toString(), MergeableNodeAttributes.gui());
        mItem.mergeValue(mNumberRewriter.getRules(), MergeableNodeAttributes.gui());
        if (!Instance.Storage.DialAction.saveActionItem(mItem))
        {
            AndroidUtil.toast(true, R.string.dial_action_custom_save_error);
            return;
        }
        finish();
    }

    @Override
    public @MainThread boolean onCreateOptionsMenu(@NonNull Menu menu)
    {
        getMenuInflater().inflate(R.menu.account_menu, menu);
        ViewUtil.API.applyFontToMenu(menu, false);
        return super.onCreateOptionsMenu(menu);
    }

    private Intent createIntent()
    {
        Intent intent = new Intent(this, NumberRewritingActivity.class);
        intent.putExtra("INTENT_EXTRA_REWRITING_TYPE", 3);
        // Rules go out as their string form and come back the same way under the same extra key.
        intent.putExtra(NumberRewritingActivity.EXTRA_DATA, mNumberRewriter.getRules().toString());
        intent.putExtra("LABEL", String.valueOf(R.string.number_rewriting_rules_title));
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
        {
            return;
        }

        // A missing or empty string is ignored, and the previous rules stay in place.
        String newRules = data.getStringExtra(NumberRewritingActivity.EXTRA_DATA);
        if (TextUtils.isEmpty(newRules))
        {
            return;
        }

        mNumberRewriter = new NRewriting(newRules);
    }
}
