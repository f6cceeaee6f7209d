/*
 * Builds a pair of scale animations for a pressed-button effect, pivoting on the edge or centre
 * chosen by a Gravity value. Pressing shrinks the view to 95% in 100 ms and holds it there.
 * Releasing bounces it back to full size in 200 ms.
 */
package com.dranoto.sdk.util;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

public final class ButtonAnimator {
    private ScaleAnimation pressAnim;
    private ScaleAnimation releaseAnim;

    public ButtonAnimator(int gravity) {
        float pivotY, pivotX;
        // All bits of TOP must be present, so CENTER_VERTICAL gives a 0.5 pivot; when TOP matches
        // it wins over BOTTOM.
        if((gravity & Gravity.TOP) == Gravity.TOP) pivotY = 0;
        else if((gravity & Gravity.BOTTOM)== Gravity.BOTTOM) pivotY = 1;
        else pivotY = .5f;

        if((gravity & Gravity.LEFT) == Gravity.LEFT) pivotX = 0;
        else if((gravity & Gravity.RIGHT)== Gravity.RIGHT) pivotX = 1;
        else pivotX = .5f;

        pressAnim = new ScaleAnimation(1, .95f,1, .95f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        pressAnim.setDuration(100);
        // Keeps the shrunken size after the press ends, until the release animation replaces it.
        pressAnim.setFillAfter(true);

        releaseAnim = new ScaleAnimation(.95f, 1,.95f, 1, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        releaseAnim.setDuration(200);
        releaseAnim.setInterpolator(new BounceInterpolator());
    }
    public final void playAnimation(View v, boolean isPress) {
        // The same two animation objects serve every view passed in.
        v.startAnimation(isPress ? pressAnim : releaseAnim);
    }
}
