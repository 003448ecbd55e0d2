// Stand-in for the flask colour picker's OnValueChangedListener: hears a slider moved by the user.
package com.flask.colorpicker.slider;

public interface OnValueChangedListener {

    /** The slider's new value, 0 at its left end to 1 at its right end. */
    void onValueChanged(float value);
}
