/*
 * A text view that answers every theme rule passed to onTheme with true without reading it;
 * otherwise it behaves as a plain AppCompatTextView.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.Rule;

public class NoThemeAppCompatTextView extends AppCompatTextView implements OnThemeListener
{
    public NoThemeAppCompatTextView(Context context)
    {
        super(context);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NoThemeAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTheme(@NonNull Rule rule)
    {
        // The rule is never inspected, so every rule gets the same answer.
        return true;
    }
}
