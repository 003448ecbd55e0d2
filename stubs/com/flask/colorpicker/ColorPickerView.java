// Stand-in for the flask colour picker's ColorPickerView: a hue/saturation wheel that picks a colour.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.slider.LightnessSlider;
import com.flask.colorpicker.slider.OnValueChangedListener;

/**
 * The angle around the wheel is the hue, the distance from its centre the saturation; the linked
 * LightnessSlider sets the lightness (HSV value). The selected colour keeps the alpha it was given.
 */
public class ColorPickerView extends View {

    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 255;
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Only a lightness slider can be linked here; the library's picker also takes an alpha slider.
     */
    private LightnessSlider lightnessSlider;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public int getSelectedColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /** Selects the colour; with updateSliders the linked slider shows its lightness too. */
    public void setColor(int color, boolean updateSliders) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        invalidate();
        if (updateSliders) {
            updateSliders();
        }
    }

    public void setLightnessSlider(LightnessSlider slider) {
        lightnessSlider = slider;
        if (slider != null) {
            slider.setOnValueChangedListener(new OnValueChangedListener() {
                @Override
                public void onValueChanged(float value) {
                    hsv[2] = value;
                    invalidate();
                }
            });
            updateSliders();
        }
    }

    private void updateSliders() {
        if (lightnessSlider != null) {
            lightnessSlider.setColor(Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f}));
            lightnessSlider.setValue(hsv[2]);
        }
    }

    private float markerRadius() {
        return 10 * density;
    }

    private float wheelRadius() {
        return Math.max(1f, Math.min(getWidth(), getHeight()) / 2f - markerRadius());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize((int) (260 * density), widthMeasureSpec);
        int h = resolveSize((int) (260 * density), heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? w : size,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? h : size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f;
        float cy = h / 2f;
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(cx, cy, hues, null));
        saturationPaint.setShader(new RadialGradient(cx, cy, wheelRadius(), Color.WHITE,
                0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The wheel is painted as a smooth hue sweep under a white-to-clear fade, whereas the
        // library draws it as rings of separate colour dots.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = wheelRadius();
        canvas.drawCircle(cx, cy, radius, huePaint);
        canvas.drawCircle(cx, cy, radius, saturationPaint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(Math.round(255 * (1f - hsv[2])), 0, 0, 0));
        canvas.drawCircle(cx, cy, radius, paint);

        double angle = Math.toRadians(hsv[0]);
        float x = cx + (float) (Math.cos(angle) * hsv[1] * radius);
        float y = cy + (float) (Math.sin(angle) * hsv[1] * radius);
        paint.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(x, y, markerRadius() - 2 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, markerRadius() - density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch sets the colour straight from the touch point and tells no colour listener;
        // the library snaps to the nearest dot and notifies its listeners.
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / wheelRadius());
        invalidate();
        updateSliders();
        return true;
    }
}
