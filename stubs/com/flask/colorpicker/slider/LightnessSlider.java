// Stand-in for the flask colour picker's LightnessSlider: picks the lightness, from black to the colour.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/** Its colour is the picker's colour at full lightness; ColorPickerView.setLightnessSlider links them. */
public class LightnessSlider extends BarSlider {

    public LightnessSlider(Context context) {
        super(context);
    }

    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int colorAt(float v) {
        return Color.rgb(Math.round(Color.red(color) * v), Math.round(Color.green(color) * v),
                Math.round(Color.blue(color) * v));
    }
}
