/*
 * LinearLayout that bounces through a ButtonAnimator each time its pressed state changes. The
 * anchor comes from the bounceGravity attribute and defaults to center, and subclasses such as
 * CsButton inherit the effect.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dranoto.sdk.R;
import com.dranoto.sdk.util.ButtonAnimator;

/**
 * {@link LinearLayout} 에 바운스 애니메이션을 적용한 {@link LinearLayout}
 *
 * 이 {@link LinearLayout} 에 {@link android.view.View#setPressed} 를 true 로 변경하면 애니메이션이 실행됩니다.
 *
 * {@link ButtonAnimator} 의 gravity 에 맞춰 그려집니다.
 */
public class BounceLinearLayout extends LinearLayout {

    private ButtonAnimator bouncer;

    public BounceLinearLayout(Context context) {
        super(context);
        applyAttributes(null);
    }

    public BounceLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public BounceLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    /**
     * All three constructors share this method. With no attribute set, as in the one-argument
     * constructor, the styled attributes are skipped and gravity stays Gravity.CENTER.
     */
    private void applyAttributes(AttributeSet attributeSet) {
        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        int gravity = Gravity.CENTER;

        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.BounceLinearLayout);
            gravity = a.getInt(R.styleable.BounceLinearLayout_bounceGravity, Gravity.CENTER);
            // Recycling hands the pooled TypedArray back, so it must not be read after this line.
            a.recycle();
        }

        bouncer = new ButtonAnimator(gravity);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The animator is told about every change, pressed or released, after super has stored the
        // new state.
        bouncer.playAnimation(this, pressed);
    }
}
