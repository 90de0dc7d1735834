package cz.dorvezo.softphone.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.SearchView;

import java.util.ArrayList;

/**
 * A home screen tab the toolbar's search view sends the search text to, typed or spoken.
 */
public abstract class SearchTabFragment extends HomeFragment implements SearchView.Listener {
    private static final Log LOG = new Log(SearchTabFragment.class);
    /**
     * The request code marks the voice search result, so onActivityResult can tell it apart from
     * other results this fragment receives.
     */
    private static final int REQUEST_VOICE_SEARCH = 1;

    @StringRes private final int mEmptyText;

    /**
     * @param emptyText what the tab says while it has nothing to list
     */
    protected SearchTabFragment(@StringRes int emptyText) {
        mEmptyText = emptyText;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Nothing is listed yet, so the tab shows its empty state.
        TextView empty = (TextView) inflater.inflate(R.layout.home_tab_empty, container, false);
        empty.setText(mEmptyText);
        return empty;
    }

    @Override
    public void updateQueryString(@Nullable String queryText) {
        // Nothing is listed yet, so there is nothing for the query to filter.
    }

    @Override
    public void startVoiceSearch() {
        // A device with no speech recognizer throws ActivityNotFoundException. Search then stays
        // typed only, and a warning is logged.
        try {
            startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
                    REQUEST_VOICE_SEARCH);
        } catch (ActivityNotFoundException e) {
            LOG.warning("No speech recognizer: %s", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for another request, a cancelled recognition or one with no data changes
        // nothing; super has already seen it.
        if (requestCode != REQUEST_VOICE_SEARCH || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the recognizer's first candidate becomes the query. A missing or empty list leaves
        // the query as it was.
        if (results != null && !results.isEmpty()) {
            updateQueryString(results.get(0));
        }
    }
}
