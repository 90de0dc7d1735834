package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;

/**
 * The keypad tab of the home screen: the number being dialled, and under it the contacts whose
 * names (by keypad letters) or numbers match the digits typed so far; picking one fills its number.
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
        mNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mT9Contacts.setVisibility(mT9Contacts.refreshQuery(s.toString()) ? View.VISIBLE : View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onNumberSelected(String number) {
        mNumber.setText(number);
        mNumber.setSelection(mNumber.length());
    }
}
