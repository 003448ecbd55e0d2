/*
 * Common base for the app's screen fragments. It inflates the layout named by getLayoutId.
 * onViewCreated then paints the page background, installs the layout's toolbar as the support
 * action bar, calls the subclass's setupViews, and finally sizes the fake status bar view when
 * usesFakeStatusBar allows. Because setupViews runs after the toolbar is installed, subclasses can
 * set titles through getActionBarCompat. On attach, the host activity is kept as the
 * MarkActionListener only if it implements that interface, so getListener can return null and
 * callers check for that.
 */
package com.lordavia.watermark.component.edit;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.watermark.R;
import com.lordavia.watermark.analytics.AnalyticsTracker;
import com.lordavia.watermark.analytics.google.GoogleAnalyticsTracker;
import com.lordavia.watermark.component.MarkActionListener;
import com.lordavia.watermark.database.WatermarkDao;
import com.lordavia.watermark.database.WatermarkDbHelper;

/**
 * Fragment基类
 */

public abstract class BaseFragment extends Fragment {
    /**
     * Null when the host activity does not implement MarkActionListener.
     */
    protected MarkActionListener listener;
    private WatermarkDao storage;

    public BaseFragment() {

    }

    /**
     * Looks up the platform's status_bar_height dimension by name. Returns 0 when the lookup
     * yields no identifier.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Nullable
    protected abstract void setupViews(Bundle savedInstanceState);

    /**
     * Default true. Subclasses override it to decide whether the fake status bar gets the system
     * height.
     */
    protected boolean usesFakeStatusBar() {
        return true;
    }

    protected abstract int getLayoutId();

    /**
     * 设置AppBarLayout的背景颜色
     */
    protected void setAppBarColor(int color) {
        AppBarLayout appBarLayout = findView(R.id.app_bar_layout);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setElevation(0);
        }
        appBarLayout.setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * Relies on getView, so it works only once onCreateView has returned a view.
     */
    protected <V extends View> V findView(@IdRes int id) {
        return getView().findViewById(id);
    }

    protected MarkActionListener getListener() {
        return listener;
    }

    protected ActionBar getActionBarCompat() {
        // Casts the host to AppCompatActivity. When the layout has a toolbar, the action bar
        // returned is that toolbar, installed in onViewCreated.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    protected int getBackgroundColorRes() {
        return R.color.page_background;
    }

    protected void setTransparentBackground() {
        setAppBarColor(android.R.color.transparent);
    }

    protected WatermarkDao getStorage() {
        // Created on first use and reused on later calls.
        if(storage == null) {
            storage = new WatermarkDao(WatermarkDbHelper.getInstance(getContext()));
        }

        return storage;
    }

    public boolean allowsBackNavigation() {
        return true;
    }

    protected boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    protected AnalyticsTracker getAnalyticsTracker() {
        return GoogleAnalyticsTracker.getInstance(getContext());
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MarkActionListener) {
            this.listener = (MarkActionListener) context;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the menu callbacks, including the home handling below, reach this
        // fragment.
        setHasOptionsMenu(true);
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onDetach() {
        super.onDetach();

    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The up arrow is treated as a back press. Other items return false so the host can handle
        // them.
        if(item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            ret = true;
        }

        return ret;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getView() != null) {
            getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), getBackgroundColorRes(), null));
        }

        View toolbar = findView(R.id.toolbar);
        if(toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) toolbar);
            // Order matters: the toolbar must be the support action bar before setupViews sets
            // titles on it.
            getActionBarCompat().setDisplayShowHomeEnabled(false);
        }

        setupViews(savedInstanceState);

        View fakeStatusBar = findView(R.id.fake_status_bar);
        // Replaces the layout's height with the real status bar height, so the content below
        // starts under the status bar.
        if(fakeStatusBar != null && usesFakeStatusBar()) {
            // 设置状态栏的值：高度要重新设置
            ViewGroup.LayoutParams params = fakeStatusBar.getLayoutParams();
            params.height = getStatusBarHeight();
            fakeStatusBar.setLayoutParams(params);
        }
    }

}
