/*
 * Abstract base class for wizard pages. It inflates a shared layout filled from arguments, tracks
 * whether it is the selected page, and decides visibility. A page is shown only while no "true"
 * completion flag is stored under its hive ID and the subclass still wants it. Subclasses supply
 * onAgree for the Next button, wantsToBeShown and the hive ID.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

public abstract class WizardFragment extends Fragment {
    protected static final String HIVE_WIZARD_FRAGMENT = "hive_wizard_fragment";
    protected static final String STATE_WAS_SHOWN = "wasShown";
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_TEXT = "text";
    protected static final String KEY_IMAGE = "image";

    /**
     * Toggled by the activity through onSelected and onDeselected as pages change.
     */
    private boolean mSelected = false;

    public boolean isSelected() {
        return mSelected;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.wizard_fragment, container, false);

        Bundle arguments = getArguments();
        // Without arguments, the inflated layout is returned unfilled. The title argument is a
        // string resource ID that is resolved here, while the text argument is a plain string.
        if (arguments != null) {
            ((TextView) view.findViewById(R.id.title)).setText(AndroidUtil.getString(arguments.getInt(KEY_TITLE)));
            ((TextView) view.findViewById(R.id.text)).setText(arguments.getString(KEY_TEXT));
            ((ImageView) view.findViewById(R.id.image)).setImageResource(arguments.getInt(KEY_IMAGE));
        }

        return view;
    }

    /**
     * Subclasses that override this must call super, or isSelected would report a stale value.
     */
    @CallSuper
    public void onSelected() {
        mSelected = true;
    }

    @CallSuper
    public void onDeselected() {
        mSelected = false;
    }

    /**
     * Default Next label; pages can override it, and the activity applies it on each selection.
     */
    public String getNextButtonText() {
        return AndroidUtil.getString(R.string.wizard_next);
    }

    /**
     * Called when the user presses next; returns whether the wizard may move on
     */
    protected abstract boolean onAgree();

    /**
     * Checks if this fragment should be shown
     */
    protected final boolean shouldBeShown() {
        String value = Instance.Settings.getPrivateValue(HIVE_WIZARD_FRAGMENT,
                getHiveID());

        boolean wasShown = false;
        // No stored value means the page was never completed. Boolean.parseBoolean is true only
        // for "true", ignoring case, so any other value also counts as not completed.
        if (value != null) {
            wasShown = Boolean.parseBoolean(value);
        }

        return !wasShown && wantsToBeShown();
    }

    /**
     * Verifies that the fragment itself wants to be shown,
     * regardless of whether it was already completed
     * (see {@link WizardFragment#shouldBeShown()}).
     */
    protected abstract boolean wantsToBeShown();

    /** The key under which completion of this fragment is stored.
     */
    @NonNull
    protected abstract String getHiveID();
}
