/*
 * Bottom sheet shown when leaving the app, with two buttons whose meaning depends on whether the
 * user has rated the app. Before rating, the confirm button opens the rating flow and the cancel
 * button exits by finishing the activity. After rating, the buttons are relabeled to exit and
 * cancel, the rating prompt is hidden, and the subclass's loadAds fills the ad container.
 */
package com.lordavia.watermark.component.edit;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lordavia.watermark.R;
import com.lordavia.watermark.util.RateHelper;

/**
 * 底部退出对话框
 */

public abstract class BottomExitDialogFragment extends DialogFragment {

    /**
     * Assigned in onViewCreated before loadAds is called, so subclasses can add views to it.
     */
    protected ViewGroup adContainer;

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_bottom_exit, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window sizing is done in onStart because the dialog window exists by then. The window is
        // pinned to the bottom and stretched to full width.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button btnSure = view.findViewById(R.id.btn_sure);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        adContainer = view.findViewById(R.id.ad_container);

        // Not-yet-rated branch: no ads are loaded here.
        if(!RateHelper.isCommented(getActivity())) {
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RateHelper.rateApp(getActivity());
                    dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel means leave here: the dialog is dismissed and the host activity is
                    // finished.
                    dismiss();
                    getActivity().finish();
                }
            });
        } else {
            btnSure.setText(R.string.sure_exit_app);
            btnCancel.setText(android.R.string.cancel);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The rating prompt is hidden once the app has been rated.
            view.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);

            loadAds(adContainer);
        }
    }

    /**
     * Called only from the rated branch of onViewCreated, with adContainer already assigned.
     */
    protected abstract void loadAds(ViewGroup container);
}
