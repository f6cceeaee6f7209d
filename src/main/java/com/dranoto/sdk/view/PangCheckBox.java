/*
 * Compound button with no background drawable, made clickable in every constructor, so taps toggle
 * its checked state.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class PangCheckBox extends CompoundButton {

    public PangCheckBox(Context context) {
        super(context);
        setup();
    }

    public PangCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PangCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        setBackground(null);
        setClickable(true);
    }
}
