/*
 * CheckedTextView used as a button. A ButtonAnimator bounce follows each pressed-state change, and
 * clicks reach the caller's listener through an internal onClick that drops repeats within 300 ms.
 * Disabling the button fades its text colour.
 */
package com.dranoto.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.util.ButtonAnimator;

/**
 * Pang Sdk 버튼
 *
 * 바운스 애니메이션 지원
 * 클릭 딜레이 0.3초 지원
 */
@SuppressLint("AppCompatCustomView")
public class PangBounceButton extends CheckedTextView implements View.OnClickListener {

    private ButtonAnimator bouncer;

    private View.OnClickListener clickListener;

    private ColorStateList textColors;
    private int defaultTextColor;

    private long lastClickTime;

    public PangBounceButton(Context context) {
        super(context);
        applyAttributes(null);
    }

    public PangBounceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public PangBounceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }


    private void applyAttributes(AttributeSet attributeSet) {
        // The view listens to its own clicks, while the overridden setOnClickListener only stores
        // the caller's listener, so every click passes the time check first.
        super.setOnClickListener(this);

        int gravity = Gravity.CENTER;

        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.PangBounceButton);
            gravity = a.getInt(R.styleable.PangBounceButton_bounceGravity, Gravity.CENTER);
            a.recycle();
        }

        // The colour states are captured at construction so that setEnabled(true) can restore
        // them.
        textColors = getTextColors();
        defaultTextColor = getTextColors().getDefaultColor();

        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        bouncer = new ButtonAnimator(gravity);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setTextColor(textColors);
        } else {
            // XOR with 0x7f000000 flips the lower seven alpha bits of the default colour, so an
            // opaque 0xFF000000 becomes 0x80000000, about half transparent.
            setTextColor(defaultTextColor ^ 0x7f000000);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        bouncer.playAnimation(this, pressed);
    }

    @Override
    public void onClick(View v) {
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;

        // lastClickTime starts at 0, so the first click always passes. Ignored clicks do not
        // update it: after a click at 1000 ms, one at 1200 is dropped but one at 1350 goes
        // through.
        if (elapsedTime < 300L) {
            return;
        }

        lastClickTime = currentClickTime;

        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
