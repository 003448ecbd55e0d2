/*
 * Shows a color picker tied to a lightness slider, starting from the "_color" extra when one is
 * sent. Tapping OK returns the chosen color and the "_caller" tag as a RESULT_OK intent. Tapping
 * cancel finishes without setting any result.
 */
package com.lordavia.watermark.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.lordavia.watermark.R;

public class ColorPickerActivity extends FragmentBaseActivity implements View.OnClickListener {

    private ColorPickerView colorPicker;
    private String callerTag;
    private LightnessSlider lightnessSlider;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_color_picker;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button sets a result. Cancel reaches finish() directly, so the caller sees
        // the default canceled result.
        if (v.getId() ==R.id.btn_ok) {
            int color = colorPicker.getSelectedColor();
            Intent i = new Intent();
            // The tag read in onCreate is sent back unchanged. It is null when the launching
            // intent carried no "_caller".
            i.putExtra("_caller", callerTag);
            i.putExtra("_color", color);
            setResult(Activity.RESULT_OK, i);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        colorPicker = findViewById(R.id.color_picker_view);
        lightnessSlider = findViewById(R.id.v_lightness_slider);
        colorPicker.setLightnessSlider(lightnessSlider);

        if (getIntent()!=null && getIntent().getExtras()!=null){
            Bundle extras = getIntent().getExtras();
            // The containsKey check leaves the picker at its layout color when no color was sent.
            // With the key present, WHITE is used only if the value is not an int.
            if (extras.containsKey("_color")) {
                int color = extras.getInt("_color", Color.WHITE);
                colorPicker.setColor(color, true);
            }
            callerTag = extras.getString("_caller");
        }
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Touching outside the window does not close it, so the buttons or Back are the only ways
        // out.
        setFinishOnTouchOutside(false);
    }
}
