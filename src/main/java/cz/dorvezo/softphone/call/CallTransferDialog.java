/*
 * A dialog fragment that shows a title and a message chosen by string resource ids, which callers
 * set through chained setters before showing it. The ids are written to the saved state in
 * onSaveInstanceState and read back in onCreateView, so a recreated dialog keeps its text. The OK
 * button only dismisses the dialog.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

public class CallTransferDialog extends DialogFragment {
    /**
     * Zero means unset; onCreateView applies only positive ids, so an unset title or content
     * leaves the view as inflated.
     */
    private @StringRes int mResTitle = 0;
    private @StringRes int mResContent = 0;

    /**
     * Returns this so calls can be chained, e.g. new
     * CallTransferDialog().setTitle(a).setContent(b).
     */
    public CallTransferDialog setTitle(@StringRes int resId) {
        mResTitle = resId;
        return this;
    }

    public CallTransferDialog setContent(@StringRes int resId) {
        mResContent = resId;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A dialog the framework recreates gets its ids back from the saved state.
        if (savedInstanceState != null) {
            mResTitle = savedInstanceState.getInt("title");
            mResContent = savedInstanceState.getInt("content");
        }
        View root = inflater.inflate(R.layout.transfer_call_dialog, container);

        TextView content = root.findViewById(R.id.content);
        if (mResContent > 0) {
            content.setText(mResContent);
        }

        // The title goes on the dialog window rather than into the layout, and it passes through
        // the font spannable helper before being set.
        root.findViewById(R.id.ok_btn).setOnClickListener((v) -> dismiss());
        if (mResTitle > 0)
            getDialog().setTitle(Util.getFontSpannableString(
                    AndroidUtil.getString(mResTitle)
            ));

        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones onCreateView reads back.
        outState.putInt("title", mResTitle);
        outState.putInt("content", mResContent);
    }
}
