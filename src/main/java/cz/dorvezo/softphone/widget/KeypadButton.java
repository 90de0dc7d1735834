package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * One key of the call keypad. Its tag is the key ("0"-"9", "*", "#"); without a text of its own it
 * shows the key with the letters a phone keypad puts on it.
 */
public class KeypadButton extends AppCompatTextView {
    /**
     * Indexed by the digit: "0" carries "+", "1" carries no letters.
     */
    private static final String[] LETTERS = {"+", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    public KeypadButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        Object tag = getTag();
        // Text given in the layout wins over the tag.
        if (TextUtils.isEmpty(getText()) && tag instanceof String) {
            String key = (String) tag;
            // Only single-digit keys get letters, so "*" and "#" show alone. Key "2" shows "2", a
            // line break, then "ABC".
            String letters = key.length() == 1 && Character.isDigit(key.charAt(0)) ? LETTERS[key.charAt(0) - '0'] : "";
            setText(letters.isEmpty() ? key : key + "\n" + letters);
            // read out as the key alone, without its letters
            setContentDescription(key);
        }
    }
}
