/*
 * Draws a filled dark gray dot whose diameter equals strokeWidth in pixels, capped to fit the
 * view, plus an accent-colored ring when the view is selected.
 */
package com.lordavia.watermark.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lordavia.watermark.R;

/**
 * A dot as wide as the stroke width it stands for; a ring marks it when selected.
 */
public class DotView extends View {
    private int strokeWidth = 2;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.DKGRAY);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, Math.min(strokeWidth / 2f, maxRadius), dotPaint);
        if (isSelected()) {
            // The ring's radius is pulled in by its full stroke width, and since the stroke is
            // centred on the radius, half of it stays as a margin: a 48 px view at density 2 has a
            // 4 px stroke at radius 20, spanning 18 to 22 px.
            canvas.drawCircle(cx, cy, maxRadius - ringPaint.getStrokeWidth(), ringPaint);
        }
    }
}
