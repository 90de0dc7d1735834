package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneActivity;

/**
 * Edits one text of a group chat (its name or description); started by CreateManageGroupChatActivity
 * with "extra_info_type", "extra_info" and "LABEL" (the id of the text's label, as a string), and
 * answering with the edited "extra_info".
 */
public class AddEditGroupInfoActivity extends SoftphoneActivity {
    public static final String EXTRA_INFO = "extra_info";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_info_edit);
        String label = getIntent().getStringExtra("LABEL");
        if (label != null) {
            setTitle(Integer.parseInt(label));
        }
        EditText input = findViewById(R.id.info_input);
        input.setText(getIntent().getStringExtra(EXTRA_INFO));
        findViewById(R.id.save_btn).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_INFO, input.getText().toString().trim()));
            finish();
        });
    }
}
