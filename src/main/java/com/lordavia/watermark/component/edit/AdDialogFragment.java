/*
 * Shows a dialog that offers to unlock an item by rating the app. The "dialog_type" argument picks
 * what fills the ad container: a faded app logo for type 1; for any other type, a thumbnail of the
 * resource data, or a native ad when there is no resource data and config allows ads. The fragment
 * must be built through newInstance so that onViewCreated and onClick can read the arguments.
 * onViewCreated saves the resource data, and onClick later passes it with the type to the hosting
 * MarkBaseActivity; rate also opens the rating flow.
 */
package com.lordavia.watermark.component.edit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lordavia.watermark.R;
import com.lordavia.watermark.component.MarkBaseActivity;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.util.RateHelper;
import com.lordavia.watermark.util.ScreenUtils;
import com.squareup.picasso.Picasso;

public class AdDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Filled in onViewCreated, so addPlaceholderView only works after that point.
     */
    private ViewGroup adContainer;
    /**
     * Stays null when newInstance got no resource data; for types other than 1 that sends
     * onViewCreated to the ad branch.
     */
    private String resourceData;

    public static final DialogFragment newInstance(int type) {
        return newInstance(type, null);
    }

    public static final DialogFragment newInstance(int type, String resourceData) {
        DialogFragment fragment = new AdDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", type);
        // A null value is left out of the bundle, so getString later returns null for it rather
        // than storing a null entry.
        if (resourceData != null) {
            args.putString("resource_data", resourceData);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.AppCompatAlertDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_screen_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // getArguments() is non-null only because newInstance always sets a Bundle; a fragment
        // made with the plain constructor would fail here.
        resourceData = getArguments().getString("resource_data");
        final int dialogType = getArguments().getInt("dialog_type");
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        final View watchVideoButton = view.findViewById(R.id.btn_watch_video);
        watchVideoButton.setOnClickListener(this);
        view.findViewById(R.id.btn_rate).setOnClickListener(this);
        TextView titleView = view.findViewById(R.id.tv_title);
        TextView descriptionView = view.findViewById(R.id.tv_description);
        adContainer = view.findViewById(R.id.ad_container);

        // Type 1 is the only special case; every other value, including 0 when the key is missing,
        // gets the resource-unlock layout.
        if (dialogType == 1) {
            titleView.setText(R.string.remove_logo_mark);
            descriptionView.setText(R.string.unlock_by_comment);
            watchVideoButton.setVisibility(View.GONE);
            ImageView logoView = addPlaceholderView();
            Picasso.with(getContext()).load(R.drawable.ic_logo).fit().into(logoView);
            logoView.setAlpha(0.5f);
        } else {
            titleView.setText(R.string.unlock_resource);
            descriptionView.setText(R.string.unlock_by_comment);
            // The watch-video button is hidden in both branches, so in practice only cancel and
            // rate can be tapped.
            watchVideoButton.setVisibility(View.GONE);
            if (resourceData != null) {
                ImageView imageView = addPlaceholderView();
                // Loads the resource image at 160x160 pixels and keeps it whole, into the square
                // view that addPlaceholderView makes.
                Picasso.with(getContext()).load(resourceData).resize(160, 160).centerInside().into(imageView);
            } else {
                // When ads are switched off and there is no resource data, the container is left
                // empty.
                if (ConfigManager.isShowAd()) {
                    NativeExpressAdView adView = new NativeExpressAdView(getContext());
                    adView.setAdUnitId(ConfigManager.getNativeUnitId());
                    // The ad is sized 320x100 in ad units, and its view width is the same 320 dp
                    // turned into pixels, so the ad fits its slot.
                    adView.setAdSize(new AdSize(320, 100));
                    adView.loadAd(new AdRequest.Builder().build());
                    adView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.dpToPx(getContext(), 320), ViewGroup.LayoutParams.WRAP_CONTENT));
                    adContainer.addView(adView);
                }
            }
        }
    }

    /**
     * Widens the container to the parent and wraps its height. It then adds a square image view
     * whose side and margins are ScreenUtils.dpToPx of 120 and 10, and returns that view for
     * Picasso to fill.
     */
    private ImageView addPlaceholderView() {
        adContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView imageView = new ImageView(getContext());
        int size = ScreenUtils.dpToPx(getContext(), 120);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        int margin = ScreenUtils.dpToPx(getContext(), 10);
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
        adContainer.addView(imageView);
        return imageView;
    }

    @Override
    public void onClick(View v) {
        // Every button closes the dialog; cancel stops here, so only the other buttons apply the
        // mark source.
        dismiss();
        if (v.getId() == R.id.btn_cancel) {
            return;
        }
        // Only a MarkBaseActivity host is told which type and resource to apply; other hosts get
        // no callback, but rate still opens rating.
        if (getActivity() instanceof MarkBaseActivity) {
            int type = getArguments().getInt("dialog_type");
            ((MarkBaseActivity) getActivity()).setMarkSource(type, resourceData);
        }
        if (v.getId() == R.id.btn_rate) {
            RateHelper.rateApp(getContext());
        }
    }
}
