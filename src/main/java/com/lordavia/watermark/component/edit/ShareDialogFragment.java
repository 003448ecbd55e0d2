/*
 * Shows a dialog with a grid of share icons. Tapping an icon maps its drawable id to a share type
 * code, passes that to ShareHelper.share, and then closes the dialog. Twitter and Facebook are
 * always listed, while Google+ is added only when Google Play services reports SUCCESS. The inner
 * adapter keeps the drawable ids as its items, which is how the click handler learns which icon
 * was tapped.
 */
package com.lordavia.watermark.component.edit;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lordavia.watermark.R;
import com.lordavia.watermark.util.ScreenUtils;
import com.lordavia.watermark.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class ShareDialogFragment extends DialogFragment {
    private GridView gridView;

    public static ShareDialogFragment newInstance() {
        Bundle args = new Bundle();
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.AppCompatAlertDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gridView = view.findViewById(R.id.grid_view);
        ShareIconAdapter adapter = new ShareIconAdapter(getActivity());
        // Any result other than SUCCESS, such as services missing or needing an update, leaves out
        // the Google+ icon.
        final boolean isPlayServicesAvailable = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS);
        List<Integer> icons = new ArrayList<>();
        // The order added here is the order shown in the grid: Twitter, Facebook, then Google+
        // when present.
        icons.add(R.drawable.share_twitter_icon);
        icons.add(R.drawable.share_facebook_icon);
        if (isPlayServicesAvailable) {
            icons.add(R.drawable.share_google_plus_icon);
        }
        adapter.addIcons(icons);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are drawable ids, so the tapped icon is known by its
                // resource id rather than its position.
                Integer icon = (Integer) parent.getAdapter().getItem(position);
                // Every icon this dialog adds has a case below, so the -1 default is not reached
                // from this grid.
                int shareType = -1;
                switch (icon.intValue()) {
                    case R.drawable.share_google_plus_icon:
                        shareType = 5;
                        break;
                    case R.drawable.share_facebook_icon:
                        shareType = 3;
                        break;
                    case R.drawable.share_twitter_icon:
                        shareType = 4;
                        break;
                }
                // Only the share type is passed; the two extra arguments are null here.
                ShareHelper.share(getActivity(), shareType, null, null);
                dismiss();
            }
        });
    }

    /**
     * Holds the icons as drawable resource ids and draws each one as a square ImageView sized once
     * in the constructor.
     */
    private final static class ShareIconAdapter extends BaseAdapter {
        private List<Integer> icons = new ArrayList<>();
        private int iconSize = 0;
        private Context context;

        public ShareIconAdapter(Context context) {
            this.context = context;
            // 70 dp turned into pixels, used as both width and height of every cell.
            iconSize = ScreenUtils.dpToPx(context, 70f);
        }

        public Integer getIcon(int index) {
            return icons.get(index);
        }

        public void addIcons(List<Integer> list) {
            icons.addAll(list);
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return getIcon(position);
        }

        @Override
        public long getItemId(int position) {
            // All items report id 0; the click handler ignores the id and uses the item itself.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = null;
            // A recycled view keeps its size and scale type from when it was made, so only its
            // image is swapped below.
            if (convertView == null) {
                imageView = new ImageView(context);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(iconSize, iconSize);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setLayoutParams(params);
            } else {
                imageView = (ImageView) convertView;
            }
            int icon = icons.get(position);
            imageView.setImageResource(icon);
            return imageView;
        }
    }
}
