/*
 * Shows the campaigns passed in its arguments as a scrolling list of image-and-title rows, and
 * opens a tapped row in WebViewActivity. newInstance stores the list in the Bundle, onCreateView
 * reads it back and hands it to the adapter, and the adapter binds each BannerItem to a row on
 * demand. Pulling down on the swipe layout calls refreshList, which passes the layout to a
 * RefreshListener so the handler can reload the data and stop the spinner.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.model.BannerItem;

public class ParticipatedFragment extends Fragment {
    protected View rootView;
    /**
     * Replaced in onCreateView by the list from the arguments; the empty initial list is kept only
     * when there are no arguments.
     */
    private ArrayList<BannerItem> participatedList = new ArrayList<>();
    /**
     * Set by newInstance or lazily by refreshList; null until one of them assigns it.
     */
    private StockEventFragment.RefreshListener refreshListener = null;

    /**
     * The spinner is switched on before delegating because the handler is what switches it off, as
     * loadCampaigns does when its response arrives. With no listener and a parent that is not a
     * StockEventFragment, onRefresh is never called.
     */
    private void refreshList(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setRefreshing(true);
        if (refreshListener == null && getParentFragment() instanceof StockEventFragment) {
            // loadCampaigns takes a SwipeRefreshLayout, so it matches RefreshListener.onRefresh as
            // a method reference; caching it here means later pulls skip the parent lookup.
            refreshListener = ((StockEventFragment) getParentFragment())::loadCampaigns;
        }
        if (refreshListener != null) {
            refreshListener.onRefresh(refreshLayout);
        }
    }

    public static ParticipatedFragment newInstance(ArrayList<BannerItem> participatedList, StockEventFragment.RefreshListener refreshListener) {
        ParticipatedFragment fragment = new ParticipatedFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("ParticipatedList", participatedList);
        // The listener is stored on the instance, not in the Bundle. A fragment recreated from its
        // arguments has a null listener, so swipe refresh goes to the campaign screen holding it.
        fragment.refreshListener = refreshListener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // getLayoutId lets a subclass swap the layout, but that layout must still contain
        // recycler_view and swipe_refresh_layout, which are looked up below.
        rootView = inflater.inflate(getLayoutId(), container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key must match the one written in newInstance.
            participatedList = bundle.getParcelableArrayList("ParticipatedList");
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        ParticipatedAdapter adapter = new ParticipatedAdapter(getContext(), participatedList, getFragmentManager());
        recyclerView.setAdapter(adapter);

        // Posted with a 200 ms delay instead of run now, so the scroll to the first row happens
        // after this method has returned the view.
        new Handler().postDelayed(() -> {
            recyclerView.scrollToPosition(0);
        }, 200);

        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // The indicator starts off; only refreshList turns it on.
        refreshLayout.setRefreshing(false);

        refreshLayout.setOnRefreshListener(() ->
            {
                refreshList(refreshLayout);
            }
        );

        return rootView;
    }

    protected int getLayoutId() {
        return R.layout.fragment_participated;
    }

    /**
     * Holds the image and title views, found once per inflated row, so binding does not search the
     * row again.
     */
    private static class ParticipatedViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;


        public ParticipatedViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imvImage);
            titleView = view.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Keeps the list it was given by reference, so it shows exactly the fragment's
     * participatedList.
     */
    private static class ParticipatedAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private ArrayList<BannerItem> items;
        private Context context;

        ParticipatedAdapter(Context context, ArrayList<BannerItem> items, FragmentManager fragmentManager) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.context = context;
        }


        /**
         * Opens the item's linkUrl in WebViewActivity together with its summary; the remaining
         * arguments are the same for every row.
         */
        private void onItemClick(BannerItem item, View view) {
            WebViewActivity.startWithConfig(context,
                    item.linkUrl,
                    item.summary,
                    "banner-event,banner-top,information-detail",
                111, true, true, 1);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BannerItem item = items.get(position);
            Glide.with(context)
                    .load(item.imageUrl)
                    .into(((ParticipatedViewHolder)holder).imageView);

            ((ParticipatedViewHolder)holder).titleView.setText(item.summary);
            // The click listener is replaced on every bind because a recycled row must open the
            // item now bound to it, not the one it showed before.
            holder.itemView.setOnClickListener(
                    (view) -> {
                        onItemClick(item, view);
                    }
            );
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View view = inflater.inflate(R.layout.item_recommend_layout, viewGroup, false);
            return new ParticipatedViewHolder(view);
        }
    }
}
