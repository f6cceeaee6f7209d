/*
 * Draws a filled circle with an X across it on top of a PangBounceButton, so it keeps that
 * button's bounce and click delay. applyAttributes sets up the two paints from XML once. onLayout
 * derives the circle from the view size, and draw paints the circle and both strokes after the
 * button's own content.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.dranoto.sdk.R;

/**
 * 원형 'X' 닫기 버튼
 *
 * attributes
 * markWidth: 선의 굵기
 * markPadding: 선과 원 사이의 간격
 * markColor: 선의 색상
 * backgroundColor: 원형 버튼 색상
 */
public class CircleCloseButton extends PangBounceButton {

    Paint backgroundPaint;
    Paint markPaint;

    float markPadding;
    float centerX;
    float centerY;
    float radius;

    public CircleCloseButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CircleCloseButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CircleCloseButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    /**
     * Defaults are a 1 px stroke, no padding, a black mark and a transparent circle, so without
     * attributes only the X shows.
     */
    private void applyAttributes(Context context, AttributeSet attributeSet) {
        backgroundPaint = new Paint();
        markPaint = new Paint();
        markPaint.setStyle(Paint.Style.STROKE);


        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.CircleCloseButton);

        float markWidth = a.getDimension(R.styleable.CircleCloseButton_markWidth, 1);
        // This is read as a whole-pixel offset, so fractional dimensions are truncated. The
        // padding insets both ends of each stroke along both axes from the circle's bounding
        // square.
        markPadding = a.getDimensionPixelOffset(R.styleable.CircleCloseButton_markPadding, 0);
        int markColor = a.getColor(R.styleable.CircleCloseButton_markColor, Color.BLACK);
        int backgroundColor = a.getColor(R.styleable.CircleCloseButton_backgroundColor, Color.TRANSPARENT);

        a.recycle();

        backgroundPaint.setColor(backgroundColor);

        markPaint.setColor(markColor);
        markPaint.setStrokeWidth(markWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Positions are measured from the view's own origin. For a 100x80 view, centerX is 50,
        // centerY is 40 and radius becomes 40.
        centerX = (right - left) / 2f;
        centerY = (bottom - top) / 2f;

        //길이는 짧은 쪽을 기준으로 다시 계산합니다.
        radius = Math.min(centerX, centerY);
    }

    @Override
    public void draw(Canvas canvas) {
        // Painting after super.draw puts the circle and mark above the button's background and
        // text. With the 100x80 example and a padding of 10, the first stroke runs from (20, 10)
        // to (80, 70).
        super.draw(canvas);

        //배경
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

        //왼쪽 상단 -> 오른쪽 하단
        canvas.drawLine(centerX - radius + markPadding,
                centerY - radius + markPadding,
                centerX + radius - markPadding,
                centerY + radius - markPadding,
                markPaint);

        //오른쪽 상단 -> 왼쪽 하단
        canvas.drawLine(centerX + radius - markPadding,
                centerY - radius + markPadding,
                centerX - radius + markPadding,
                centerY + radius - markPadding,
                markPaint);
    }
}
