/*
 * A LinearLayout that, when built from XML, inflates the conference separator layout into itself
 * as children and has no other behaviour; only the XML constructor exists.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;

public class ConferenceCallSeperator extends LinearLayout {
    public ConferenceCallSeperator(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.conference_call_seperator,this);
    }
}
