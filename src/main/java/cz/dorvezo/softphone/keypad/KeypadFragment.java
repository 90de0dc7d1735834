package cz.dorvezo.softphone.keypad;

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
 * The keypad tab of the home screen; it has no dial pad yet, so it shows its empty state.
 */
public class KeypadFragment extends HomeFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView empty = (TextView) inflater.inflate(R.layout.home_tab_empty, container, false);
        empty.setText(R.string.keypad_empty);
        return empty;
    }
}
