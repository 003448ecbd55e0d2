// Stand-in for the flask colour picker's sliders (shared part): a horizontal bar with a handle.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a value from 0 (left) to 1 (right) over a gradient of colorAt(0)..colorAt(1). Dragging
 * sets the value and tells the listener; setValue sets it without telling anyone.
 */
public abstract class BarSlider extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private OnValueChangedListener listener;
    private float value = 1f;
    protected int color = Color.WHITE;

    public BarSlider(Context context) {
        this(context, null);
    }

    public BarSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The bar's colour at value v (0..1). */
    protected abstract int colorAt(float v);

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    private float handleRadius() {
        return Math.min(getHeight() / 2f, 12 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize((int) (36 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = handleRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        float cy = getHeight() / 2f;
        barPaint.setShader(new LinearGradient(left, 0, right, 0, colorAt(0f), colorAt(1f),
                Shader.TileMode.CLAMP));
        canvas.drawRect(left, cy - r / 2, right, cy + r / 2, barPaint);

        float x = left + value * (right - left);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(colorAt(value));
        canvas.drawCircle(x, cy, r - 2 * density, handlePaint);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, cy, r - density, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float r = handleRadius();
        float left = getPaddingLeft() + r;
        float width = getWidth() - getPaddingRight() - r - left;
        if (width > 0) {
            setValue((event.getX() - left) / width);
            if (listener != null) {
                listener.onValueChanged(value);
            }
        }
        return true;
    }
}
