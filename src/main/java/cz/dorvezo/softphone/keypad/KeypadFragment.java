package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
 * The keypad tab of the home screen: the number being dialled, and under it the contacts whose
 * names (by keypad letters) or numbers match the digits typed so far; picking one fills its number.
 * The keys type the number, the call button dials it.
 */
public class KeypadFragment extends HomeFragment implements T9ContactsControl.T9ContactsControlListener {
    private EditText mNumber;
    private T9ContactsControl mT9Contacts;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keypad_fragment, container, false);
        mNumber = view.findViewById(R.id.keypad_number);
        mT9Contacts = view.findViewById(R.id.t9_contacts);
        mT9Contacts.setListener(this);
        KeypadView keypad = view.findViewById(R.id.keypad);
        // Each digit key's tag is the text it adds. It is always appended at the end, whatever the
        // cursor position.
        keypad.setOnDigitsClickListener(v -> mNumber.append(String.valueOf(v.getTag())));
        // The keypad's close button belongs to the call screen; here the keys stay.
        keypad.findViewById(R.id.call_keypad_dismiss).setVisibility(View.GONE);
        view.findViewById(R.id.call_btn).setOnClickListener(v -> call());
        mNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The contact list shows only while refreshQuery reports matches. This also runs
                // for setText, so clearing or filling the number updates the list.
                mT9Contacts.setVisibility(mT9Contacts.refreshQuery(s.toString()) ? View.VISIBLE : View.GONE);
            }
        });
        return view;
    }

    // Dials the number with the single tap's dial actions; an empty number dials nothing.
    private void call() {
        String number = mNumber.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            return;
        }
        Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "keypad", null);
        // Cleared only after a call was started. Through the watcher, clearing also hides the
        // contact list.
        mNumber.setText(null);
    }

    @Override
    public void onNumberSelected(String number) {
        mNumber.setText(number);
        // Puts the cursor after the chosen number so further typing continues it.
        mNumber.setSelection(mNumber.length());
    }
}
