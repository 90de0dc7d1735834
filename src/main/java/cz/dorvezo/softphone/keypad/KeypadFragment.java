package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.call.KeypadView;
import cz.dorvezo.softphone.util.Utils;

/**
 * The keypad tab of the home screen: the keys type a number, the call button dials it with the
 * single tap's dial actions.
 */
public class KeypadFragment extends HomeFragment {
    private EditText mNumber;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keypad_tab, container, false);
        mNumber = view.findViewById(R.id.number);
        KeypadView keypad = view.findViewById(R.id.keypad);
        keypad.setOnDigitsClickListener(v -> mNumber.append(String.valueOf(v.getTag())));
        // The keypad's close button belongs to the call screen; here the keys stay.
        keypad.findViewById(R.id.call_keypad_dismiss).setVisibility(View.GONE);
        view.findViewById(R.id.call_btn).setOnClickListener(v -> call());
        return view;
    }

    private void call() {
        String number = mNumber.getText().toString().trim();
        // An empty number dials nothing.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "keypad", null);
        mNumber.setText(null);
    }
}
