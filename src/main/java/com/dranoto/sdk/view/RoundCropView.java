/*
 * Masks the view's four corners with a solid colour so that whatever lies under it shows through a
 * rounded opening. buildBitmap paints a square twice the radius wide in that colour and cuts a
 * clear circle out of it. onDraw then copies each quarter of that square into the matching corner.
 * The bitmap is recycled on detach and rebuilt on attach, and nothing is drawn unless XML gives a
 * positive radius.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dranoto.sdk.R;

/**
 * 둥근 알림 배경을 그리기 위한 View
 * 모서리를 둥근 사각의 색상을 채울 수 있음
 *
 */
public final class RoundCropView extends View {

    /**
     * This paint is used only to build the bitmap. It keeps the CLEAR mode afterwards, which
     * drawColor ignores, so a rebuild still fills the square before cutting the circle.
     */
    private Paint paint;

    private Bitmap cropBitmap;

    private Rect srcRect;
    private Rect dstRect;

    private int radius;

    public RoundCropView(Context context) {
        super(context);

        paint = new Paint();

        applyAttributes(context, null);
    }

    public RoundCropView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();

        applyAttributes(context, attrs);
    }

    public RoundCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();

        applyAttributes(context, attrs);
    }

    /**
     * Without attributes, the radius stays 0 and both rects stay null, so onDraw never gets past
     * its bitmap check.
     */
    private void applyAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.RoundCropView);

        int colorFilter = a.getColor(R.styleable.RoundCropView_colorFilter, Color.TRANSPARENT);

        radius = a.getDimensionPixelOffset(R.styleable.RoundCropView_radius, 0);

        a.recycle();

        paint.setColor(colorFilter);

        srcRect = new Rect(0, 0, radius, radius);
        dstRect = new Rect(0, 0, radius, radius);

        buildBitmap();
    }

    private void buildBitmap() {
        // Built once and reused, and rebuilt only after onDetachedFromWindow recycled it. Without a
        // radius there are no corners to build.
        if (radius <= 0 || (cropBitmap != null && !cropBitmap.isRecycled())) {
            return;
        }

        // For radius 10, the bitmap is 20x20. It is filled with colour, then a CLEAR circle of
        // radius 10 centred at (10, 10) leaves colour only in its four corners.
        cropBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);

        Canvas cropCanvas = new Canvas(cropBitmap);

        cropCanvas.drawColor(paint.getColor());

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cropCanvas.drawCircle(radius, radius, radius, paint);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // This check also covers a zero radius, where buildBitmap returns before creating
        // anything.
        if (cropBitmap == null) return;

        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);
        //LEFT_TOP
        srcRect.set(0, 0, radius, radius);
        dstRect.set(0, 0, radius, radius);
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);
        //RIGHT_TOP
        srcRect.set(radius, 0, radius * 2, radius);
        // With radius 10 on a 100x50 view, the bitmap quarter (10,0)-(20,10) goes to
        // (90,0)-(100,10), and the bottom-left quarter lands at (0,40)-(10,50).
        dstRect.set(getWidth() - radius, 0, getWidth(), radius);
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);
        //LEFT_BOTTOM
        srcRect.set(0, radius, radius, radius * 2);
        dstRect.set(0, getHeight() - radius, radius, getHeight());
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);
        //RIGHT_BOTTOM
        srcRect.set(radius, radius, radius * 2, radius * 2);
        dstRect.set(getWidth() - radius, getHeight() - radius, getWidth(), getHeight());
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);
    }

    @Override
    protected final void onAttachedToWindow() {
        // This rebuilds a bitmap that an earlier detach recycled, before the view can draw again.
        buildBitmap();

        super.onAttachedToWindow();
    }

    @Override
    protected final void onDetachedFromWindow() {
        if (cropBitmap != null && !cropBitmap.isRecycled()) {
            // The bitmap memory is freed while the view is detached. The reference is kept, and
            // buildBitmap treats a recycled bitmap as missing.
            cropBitmap.recycle();
        }

        super.onDetachedFromWindow();
    }
}
