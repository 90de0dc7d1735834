package cz.dorvezo.softphone.history;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SearchTabFragment;

/**
 * The call history tab of the home screen.
 */
public class HistoryFragment extends SearchTabFragment {
    public HistoryFragment() {
        super(R.string.history_empty);
    }
}
