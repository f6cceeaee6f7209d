/*
 * Image button that plays a ButtonAnimator bounce whenever its pressed state changes. The
 * animation is anchored by the bounceGravity XML attribute, or by center when none is given.
 */
package com.dranoto.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;

import com.dranoto.sdk.R;
import com.dranoto.sdk.util.ButtonAnimator;

/**
 * {@link ImageButton} 에 바운스 애니메이션을 적용한 {@link ImageButton}
 *
 * {@link ButtonAnimator} 의 gravity 에 맞춰 그려집니다.
 */
@SuppressLint("AppCompatCustomView")
public class BounceImageButton extends ImageButton {

    private ButtonAnimator bouncer;

    public BounceImageButton(Context context) {
        super(context);
        applyAttributes(null);
    }

    public BounceImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public BounceImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    /**
     * Every constructor ends here, so bouncer exists before setPressed can use it. The
     * one-argument constructor passes null and keeps Gravity.CENTER.
     */
    private void applyAttributes(AttributeSet attributeSet) {
        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        int gravity = Gravity.CENTER;

        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.BounceImageButton);
            gravity = a.getInt(R.styleable.BounceImageButton_bounceGravity, Gravity.CENTER);
            // Android pools the styled array, so it must be recycled once it has been read.
            a.recycle();
        }

        bouncer = new ButtonAnimator(gravity);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Both press (true) and release (false) reach the animator, after the framework has
        // updated the state.
        bouncer.playAnimation(this, pressed);
    }
}
