/*
 * Shows the call audio routes that Instance.Audio reports as a plain list in a dialog without a
 * title. Tapping an entry sets that route as the call audio route and closes the dialog.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.util.Util;

import java.util.ArrayList;

public class AudioRouteSelectionDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched once per view creation; entries are added in the same order, so a list position
        // indexes straight into this array.
        final AudioRoute[] routes = Instance.Audio.getAvailableCallAudioRoutes();
        ArrayList<CharSequence> entries = new ArrayList<>();
        for (AudioRoute route : routes) {
            entries.add(Util.getFontSpannableString(Util.getAudioRouteName(route)));
        }

        ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries);
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);

        list.setOnItemClickListener((parent, view, position, id) -> {
            // The clicked position maps to the route at the same index; an empty route array gives
            // an empty list and no clicks.
            Instance.Audio.setCallAudioRoute(routes[position]);
            dismiss();
        });

        return list;
    }
}
