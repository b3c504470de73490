/*
 * Loads the campaign list from TlcApi and feeds it to a three-page ViewPager of child fragments.
 * proceedWithoutLogin checks the network and runs reload under a token, reload calls
 * loadCampaigns, and a successful response goes through populateLists into the pager adapter,
 * which then rebuilds every page. Tab changes and swipe pulls inside the pages call loadCampaigns
 * again, and the loading flag keeps only one request in flight. The adapter's lists and refresh
 * listener are the shared state from which each rebuilt page is created.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.model.BannerItem;
import jp.prilafen.tlc.tlcPointApplication.model.CampaignList;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;

/**
 * Campaign screen with three tabs, all built from one campaign-list request. The response is split
 * by participated into the first two tabs, and the whole list goes to the third.
 */
public class StockEventFragment extends AuthenticatedFragment2 {
    private static final String TAG = StockEventFragment.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private StockEventPagerAdapter pagerAdapter;
    /**
     * The last full list received; it also becomes the third page's list.
     */
    private ArrayList<BannerItem> campaigns = new ArrayList<>();
    private ArrayList<BannerItem> unparticipatedCampaigns = new ArrayList<>();
    private ArrayList<BannerItem> participatedCampaigns = new ArrayList<>();
    /**
     * Position of the last tab handled; starts at 0, the page shown first.
     */
    private int selectedTab = 0;
    /**
     * True from the start of a request until either callback runs; loadCampaigns returns early
     * while it is set.
     */
    private boolean loading = false;

    private void setupViews() {
        pagerAdapter = new StockEventPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 exceeds the two neighbours any of the three pages can have, so no page is
        // destroyed when the user changes tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setEnabled(false);
        tabLayout.setupWithViewPager(viewPager);

        // onTabSelected compares against selectedTab, so selecting the tab already recorded does
        // not reload, and reselection is ignored. Example: moving from tab 0 to tab 2 sets
        // selectedTab to 2 and requests the list again with no swipe layout to stop.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (selectedTab != tab.getPosition()) {
                    selectedTab = tab.getPosition();
                    loadCampaigns(null);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    private void reload() {
        // When not added, only progress is hidden and nothing is requested.
        if (isAdded() == false) {
            hideProgress();
            return;
        }
        loadCampaigns(null);
    }

    private void refreshFromLayout(SwipeRefreshLayout layout) {
        loadCampaigns(layout);
    }

    public static StockEventFragment newInstance() {
        Bundle args = new Bundle();
        StockEventFragment fragment = new StockEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void populateLists(ArrayList<BannerItem> allList) {
        unparticipatedCampaigns.clear();
        participatedCampaigns.clear();
        for (BannerItem banner : allList) {
            // Only the exact string "1" counts as participated. Example: values "1", "0", "1" give
            // two participated items, one recommended item, and all three in the full list.
            if (!banner.participated.equals("1")) {
                unparticipatedCampaigns.add(banner);
            } else {
                participatedCampaigns.add(banner);
            }
        }

        // Set before the lists and notifyDataSetChanged so that pages recreated from now on
        // receive a listener; pages built before the first response got null, and
        // ParticipatedFragment then falls back to this fragment.
        pagerAdapter.setRefreshListener((refreshLayout) -> refreshFromLayout(refreshLayout));

        pagerAdapter.setRecommendedList(unparticipatedCampaigns);
        pagerAdapter.setParticipatedList(participatedCampaigns);
        pagerAdapter.setAllList(allList);

        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and recreate
        // every page from the new lists.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyUpdate() {
        // Calls showBack on the host listener; nothing happens when no listener is set.
        if (listener != null) {
            listener.showBack();
        }
    }

    @Override
    public void notifyRefresh() {
        // Calls showTutorial on the host listener; nothing happens when no listener is set.
        if (listener != null) {
            listener.showTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first because rootView, used below, is not assigned anywhere in this class.
        super.onCreateView(inflater, container, savedInstanceState);
        // Together these call showNavigation, showBack and showTutorial on the listener, in that
        // order.
        notifyDismiss();
        notifyUpdate();
        notifyRefresh();
        setActivityTitle(R.string.fragment_stock_event_title);

        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);

        // Depends on the tab layout and pager found just above.
        setupViews();

        return rootView;
    }

    public void loadCampaigns(SwipeRefreshLayout refreshLayout) {
        // A call made while a request is pending is dropped, whether it came from a tab change or
        // a swipe.
        if (loading) {
            return;
        }

        showProgress();
        loading = true;
        TlcApi.getCampaignList(TlcApi.CampaignFlag.CAMPAIGN_FLAG_STOCKEVENTPAGE, new TlcApi.CampaignListCallback() {
            @Override
            public void onError(int code, String message) {
                // loading is cleared before the UI work is posted, so a new request can start as
                // soon as this callback runs.
                loading = false;
                runOnUi(() -> {
                    hideProgress();
                    // refreshLayout is null for tab and reload requests; only swipe requests pass
                    // one.
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                });
                AppLog.logDebug(TAG, "RestApi.getCampaignList() onError <%d:%s>", code, message);
                showApiError(code, message);
            }

            @Override
            public void onSuccess(CampaignList listData) {
                loading = false;
                runOnUi(() -> {
                    hideProgress();
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    // Checked again after the response arrives. If the fragment is no longer added,
                    // progress and refresh are stopped but the lists are left unchanged.
                    if (isAdded() == false) {
                        return;
                    }

                    // The response replaces the stored list; populateLists then copies its entries
                    // into the adapter.
                    campaigns = listData.campaigns;
                    populateLists(campaigns);
                });
            }
        });
    }

    @Override
    protected void proceedWithoutLogin() {
        // When offline, the screen stops here. Otherwise the reload runs inside
        // runWithToken.
        if (checkNetwork() == false) {
            hideProgress();
            return;
        }
        // reload checks isAdded again when it finally runs.
        runWithToken(() -> reload());
    }

    @Override
    public void notifyDismiss() {
        // Calls showNavigation on the host listener; nothing happens when no listener is set.
        if (listener != null) {
            listener.showNavigation();
        }
    }

    @Override
    protected int getLayoutId() {
        // The layout must contain tab_layout and view_pager.
        return R.layout.fragment_osusume;
    }

    @Override
    protected String getTitle() {
        return "貯める・イベント";
    }

    /**
     * Builds each page from the adapter's own lists, which the setters refill in place, so the
     * list objects stay the same across loads.
     */
    private static class StockEventPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<BannerItem> recommendedList = new ArrayList<>();
        private ArrayList<BannerItem> participatedList = new ArrayList<>();
        private ArrayList<BannerItem> allList = new ArrayList<>();
        private RefreshListener refreshListener;

        public StockEventPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions 0, 1 and 2 map to the recommended, participated and full-list pages;
            // getCount limits the pager to these positions, so it never reaches the null return.
            switch (i) {
                case 0:
                    return RecommendFragment.newInstance(recommendedList, refreshListener);
                case 1:
                    return ParticipatedFragment.newInstance(participatedList, refreshListener);
                case 2:
                    return RecommendFragment2.newInstance(allList, refreshListener);
            }

            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as stale, so notifyDataSetChanged recreates
            // them all instead of keeping old fragments holding old lists.
            return POSITION_NONE;
        }

        public void setAllList(ArrayList<BannerItem> allList) {
            // Copies the entries rather than keeping the caller's list, so later clears of the
            // StockEventFragment lists in populateLists do not empty the adapter's lists.
            if (this.allList.size() != 0) {
                this.allList.clear();
            }
            this.allList.addAll(allList);
        }

        public void setRefreshListener(RefreshListener refreshListener) {
            this.refreshListener = refreshListener;
        }

        public void setParticipatedList(ArrayList<BannerItem> participatedList) {
            if (this.participatedList.size() != 0) {
                this.participatedList.clear();
            }
            this.participatedList.addAll(participatedList);
        }

        public void setRecommendedList(ArrayList<BannerItem> recommendedList) {
            if (this.recommendedList.size() != 0) {
                this.recommendedList.clear();
            }
            this.recommendedList.addAll(recommendedList);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "おすすめ情報";
                case 1:
                    return "参加済み";
                case 2:
                    return "一覧";
            }
            return null;
        }
    }

    /**
     * Implemented by loadCampaigns through a lambda or a method reference; it receives the swipe
     * layout so the loader can stop that layout's spinner.
     */
    interface RefreshListener {
        void onRefresh(SwipeRefreshLayout swipeRefreshLayout);
    }
}
