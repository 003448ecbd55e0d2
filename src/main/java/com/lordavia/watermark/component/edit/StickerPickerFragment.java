/*
 * Loads every sticker group in the background, sets each sticker's lock state, and puts a recent
 * group first when recent stickers exist. It then shows one pager page and one tab for each group.
 * Groups are kept in a map keyed by name, which the pager adapter reads when it builds a
 * StickerListFragment for a page. When an unlock finishes, onStickerUnlocked records it in
 * storage, clears the lock on the matching sticker and asks the page on screen to redraw that
 * cell.
 */
package com.lordavia.watermark.component.edit;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.watermark.R;
import com.lordavia.watermark.provider.MediaItem;
import com.lordavia.watermark.provider.StickerGroup;
import com.lordavia.watermark.provider.StickerItem;
import com.lordavia.watermark.util.RateHelper;
import com.lordavia.watermark.util.ResourceUtil;
import com.lordavia.watermark.util.ScreenUtils;
import com.lordavia.watermark.util.TaskRunner;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 贴纸水印选择
 *
 */
public class StickerPickerFragment extends BaseFragment {

    private ViewPager pager;
    private TabLayout tabs;
    private StickerPagerAdapter pagerAdapter;

    /**
     * Keyed by group name, which is also each tab's key and title. Insertion order follows the
     * loaded list, with the recent group first when present.
     */
    private Map<String, StickerGroup> stickerGroups = new LinkedHashMap<>();
    /**
     * Read once in setupViews, before loading starts, because the background task consults it.
     */
    private boolean isPremium = false;

    public static Fragment newInstance() {
        return new StickerPickerFragment();
    }

    @Override
    protected boolean usesFakeStatusBar() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mark_sticker;
    }

    @Override
    @Nullable
    protected void setupViews(Bundle savedInstanceState) {
        isPremium = RateHelper.isPremium(getContext());
        getActionBarCompat().setTitle(R.string.choose_sticker);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        pager = findView(R.id.pager);
        pagerAdapter = new StickerPagerAdapter(getChildFragmentManager());
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);
        tabs = findView(R.id.sliding_tabs);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager builds tabs from the adapter's pages, so they exist only after
        // addItems and notifyDataSetChanged; addTabs then gives them custom views.
        tabs.setupWithViewPager(pager);

        loadStickers();
        getAnalyticsTracker().trackScreen("贴纸水印选择");
    }

    // 加载所有图集
    private void loadStickers() {
        TaskRunner.execute(new AsyncTask<Object, Object, List<StickerGroup>>() {
            @Override
            protected List<StickerGroup> doInBackground(Object... params) {
                List<StickerGroup> originalStickerGroups = StickerGroup.loadAll(getContext());
                // The copy lets the recent group be inserted without touching the list loadAll
                // returned.
                List<StickerGroup> stickerGroups = new ArrayList<>(originalStickerGroups);
                Set<String> unlocksSet = getStorage().getUnlockedPaths();
                // Both operands are the same literal, so this is true. A locked sticker therefore
                // stays locked unless the check below clears it.
                boolean isLiteVersion = "google_play_free".equals("google_play_free");
                for(StickerGroup stickerItem : stickerGroups) {
                    for (StickerItem item : stickerItem.getStickers()) {
                        if (item.isLocked()) {
                            // A locked sticker opens when the user is premium or its URI is in the
                            // stored unlock set.
                            boolean stickerUnlocked = isPremium || unlocksSet.contains(item.getUri());
                            item.setLocked(isLiteVersion && !stickerUnlocked); // 免费版需要有关广告
                        }
                    }
                }

                List<StickerItem> recentItems = getStorage().getRecentStickers();
                if(recentItems != null && recentItems.size() > 0) {
                    StickerGroup recentGroup = new StickerGroup();
                    recentGroup.setName("recent");
                    recentGroup.setLocked(false);
                    recentGroup.setStickers(recentItems);
                    recentGroup.setThumbnail(recentItems.get(0).getUri());
                    // Inserted at index 0, so the recent group becomes the first page and tab.
                    stickerGroups.add(0, recentGroup);
                }
                return stickerGroups;
            }

            @Override
            protected void onPostExecute(List<StickerGroup> stickerGroups) {
                // A picker left before its groups loaded has no screen to fill.
                if (isAdded()) {
                    onLoaded(stickerGroups);
                }
            }

            private void onLoaded(List<StickerGroup> stickerGroups) {
                List<MediaItem> items = new ArrayList<>();
                for(StickerGroup stickerGroup : stickerGroups) {
                    // The map is filled before the pager is notified, because getItem looks groups
                    // up in it by tab name.
                    StickerPickerFragment.this.stickerGroups.put(stickerGroup.getName(), stickerGroup);
                    MediaItem item = new MediaItem();
                    item.setKey(stickerGroup.getName());
                    item.setName(stickerGroup.getName());
                    item.setThumbnail(stickerGroup.getThumbnail());
                    items.add(item);
                }
                pagerAdapter.addItems(items);
                pagerAdapter.notifyDataSetChanged();
                // Must follow notifyDataSetChanged so the tabs it decorates already exist.
                addTabs(items);
            }
        });
    }

    /**
     * The group name is the second path segment: a URI whose path is /stickers/animals/cat.png
     * gives "animals". Paths with fewer than three segments are stored as unlocked but change
     * nothing on screen.
     */
    public void onStickerUnlocked(String uri) {
        getStorage().unlock(uri);

        List<String> segments = Uri.parse(uri).getPathSegments();
        if(segments != null && segments.size() > 2) {
            String groupName = segments.get(1);
            if(stickerGroups.containsKey(groupName)) {
                int position = 0;
                for (StickerItem item : stickerGroups.get(groupName).getStickers()) {
                    if (item.getUri().equals(uri)) {
                        item.setLocked(false); // 标记为已解锁
                        // Only the page now on screen is refreshed, using the sticker's index
                        // within its group.
                        Fragment fragment = pagerAdapter.getFragmentAt(pager.getCurrentItem());
                        if (fragment != null && fragment.isAdded()) {
                            ((StickerListFragment)fragment).refreshSticker(position, uri);
                        }
                        break;
                    }
                    position++;
                }
            }
        }
    }


    private void addTabs(List<MediaItem> tabItems) {
        int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        // Thumbnails are a sixth of the screen width: 180 pixels on a 1080-pixel screen.
        int imageSize = screenWidth / 6;
        int tabIndex = 0;
        for(MediaItem tabItem : tabItems) {
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.item_tab, null, false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tabView.setBackground(null); // 去掉水波纹效果
            } else {
                tabView.setBackgroundDrawable(null);
            }
            String name = tabItem.getName();
            ImageView thumbnail = tabView.findViewById(R.id.thumbnail);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
            lp.setMargins(10, 10, 10, 10);
            Picasso.with(getContext()).load(tabItem.getThumbnail())
                    .resize(imageSize, imageSize)
                    .centerInside()
                    .into(thumbnail);
            ((TextView) tabView.findViewById(R.id.name)).setText(ResourceUtil.getStringByName(getContext(),"s_" + name));

            // Tabs follow the same order as the pages, so the running index picks the tab for the
            // same group; a missing tab is skipped.
            TabLayout.Tab tab = tabs.getTabAt(tabIndex);

            if (tab != null) {
                tab.setCustomView(tabView);
            }
            tabIndex++;
        }
    }

    /**
     * Builds one StickerListFragment per group and tracks the live instances so the picker can
     * reach the page on screen.
     */
    private class StickerPagerAdapter extends FragmentStatePagerAdapter {
        List<MediaItem> tabList = new ArrayList<>();
        /**
         * Live page fragments by position: added in instantiateItem and dropped in destroyItem, so
         * getFragmentAt returns null for pages not currently held.
         */
        SparseArray<StickerListFragment> fragments = new SparseArray<>();

        public StickerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        public void addItems(List<MediaItem> items) {
            tabList.addAll(items);
        }

        public String getTitle(int position) {
            return tabList.get(position).getName();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return tabList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The tab name doubles as the map key. Each page gets its own list holding the group's
            // stickers, along with the group version.
            StickerGroup stickerGroup = stickerGroups.get(getTitle(position));
            return StickerListFragment.newInstance(new ArrayList<StickerItem>(stickerGroup.getStickers()), stickerGroup.getVersion());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StickerListFragment fragment = (StickerListFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }
}
