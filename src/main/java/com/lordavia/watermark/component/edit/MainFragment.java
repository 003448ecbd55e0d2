/*
 * Home screen with gallery and camera buttons plus three optional ones. setupViews wires the fixed
 * buttons, lets PurchaseManager decide which of the more, share and ad buttons are visible, and
 * clears the app bar background. Clicks go to the host's MarkActionListener, and when none is
 * attached every click is ignored.
 */
package com.lordavia.watermark.component.edit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.billing.PurchaseManager;

/**
 * 应用主界面
 * <p/>
 * 相册：即本地相册 相机：即打开相机拍照
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {

    public MainFragment() { }

    /**
     * 更新按钮
     * @param hideAd 是否隐藏广告按钮
     */
    private void updateButtons(boolean hideAd) {
        // btn_more is null-checked, so a layout without it is tolerated. A button gets the click
        // listener only when it is shown.
        View btnGet = findView(R.id.btn_more);
        if (btnGet != null) {
            if(PurchaseManager.getInstance().isMoreVisible()) {
                btnGet.setVisibility(View.VISIBLE);
                btnGet.setOnClickListener(this);
            } else {
                btnGet.setVisibility(View.GONE);
            }
        }

        View btnShare = findView(R.id.btn_share);
        if(PurchaseManager.getInstance().isShareVisible()) {
            btnShare.setOnClickListener(this);
            btnShare.setVisibility(View.VISIBLE);
        } else {
            btnShare.setVisibility(View.GONE);
        }

        View btnAd = findView(R.id.btn_ad);
        // hideAd overrides PurchaseManager. setupViews passes false, so on that path visibility
        // follows isAdVisible alone.
        if(!hideAd && PurchaseManager.getInstance().isAdVisible()) {
            btnAd.setVisibility(View.VISIBLE);
            btnAd.setOnClickListener(this);
        }
        else {
            btnAd.setVisibility(View.GONE);
        }
    }


    /**
     * 创建新的MainFragment
     * @return MainFragment实例
     */
    public static final Fragment newInstance() {
        return new MainFragment();
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    protected void setupViews(Bundle savedInstanceState) {

        findView(R.id.btn_gallery).setOnClickListener(this);
        findView(R.id.btn_capture).setOnClickListener(this);

        updateButtons(false);
        setTransparentBackground();
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        if(getListener() != null) {
            // Gallery opens the album list with request type 1, and capture asks for the camera
            // with code 4. Both numbers are passed unchanged to the listener.
            if (v.getId() == R.id.btn_gallery) {
                getListener().showAlbum(1);
            } else if (v.getId() == R.id.btn_capture) {
                getListener().requestCamera(4);
            } else if (v.getId() == R.id.btn_share) {
                getListener().openPremium();
            } else if (v.getId() == R.id.btn_more) {
                getListener().showGetMore();
            } else if (v.getId() == R.id.btn_ad) {
                // The ad button is handled by PurchaseManager directly, but only when a listener
                // is attached.
                PurchaseManager.getInstance().showAd(getActivity());
            }
        }
    }
}
