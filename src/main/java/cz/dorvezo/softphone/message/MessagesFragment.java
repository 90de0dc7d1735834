package cz.dorvezo.softphone.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;

/**
 * The messages tab of the home screen; it lists no conversations yet, so it shows its empty state.
 */
public class MessagesFragment extends HomeFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView empty = (TextView) inflater.inflate(R.layout.home_tab_empty, container, false);
        empty.setText(R.string.messages_empty);
        return empty;
    }
}
