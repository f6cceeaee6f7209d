/*
 * Button assembled from a themed layout. The XML orientation picks either a horizontal layout with
 * a light background or a vertical one. The icon and text attributes are then copied into that
 * layout's icon and text children, and presses bounce through BounceLinearLayout.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.theme.ThemeProvider;

/**
 * 1:1 문의 버튼.
 *
 * R.layout.cs_button_light 또는 R.layout.cs_button 사용.
 *
 * BounceLinearLayout 를 상속 받습니다.
 */
public class CsButton extends BounceLinearLayout {
    /**
     * setup is never called on this path, so no child layout is inflated and the button stays
     * empty.
     */
    public CsButton(Context context) {
        super(context);
    }

    public CsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public CsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    /**
     * This runs after the super constructor, so getOrientation already reflects the XML
     * orientation. Null attrs leave the view empty.
     */
    private void setup(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // Inflating and reading attributes through this wrapper lets attributes of the
        // ThemeProvider theme resolve inside the inflated layout.
        ContextThemeWrapper cw = new ContextThemeWrapper(context, ThemeProvider.getTheme());

        if (getOrientation() == HORIZONTAL) {
            setGravity(Gravity.CENTER_VERTICAL);
            LayoutInflater.from(cw).inflate(R.layout.cs_button_light, this);
            setBackgroundResource(R.drawable.button_bg_light);
        } else {
            setGravity(Gravity.CENTER_HORIZONTAL);
            LayoutInflater.from(cw).inflate(R.layout.cs_button, this);
        }

        TypedArray a = cw.obtainStyledAttributes(attrs, R.styleable.CsButton);

        int icon = a.getResourceId(R.styleable.CsButton_icon, 0);
        String text = a.getString(R.styleable.CsButton_text);

        a.recycle();

        // Both inflated layouts must contain views with these ids, or the calls below throw on
        // null.
        ImageView iconImageView = findViewById(R.id.icon);
        TextView textView = findViewById(R.id.text);

        iconImageView.setImageResource(icon);
        textView.setText(text);
    }
}
