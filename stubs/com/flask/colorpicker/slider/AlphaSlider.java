// Stand-in for the flask colour picker's AlphaSlider: picks an opacity, from clear to solid colour.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class AlphaSlider extends BarSlider {

    public AlphaSlider(Context context) {
        super(context);
    }

    public AlphaSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int colorAt(float v) {
        return Color.argb(Math.round(255 * v), Color.red(color), Color.green(color), Color.blue(color));
    }
}
