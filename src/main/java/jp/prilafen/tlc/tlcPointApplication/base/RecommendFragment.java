/*
 * Shows a list of banners in a RecyclerView with swipe-to-refresh. newInstance puts the items into
 * the arguments and keeps the refresh listener in a field. onCreateView reads the list back,
 * builds the adapter, scrolls to the top after 200 ms, and wires the refresh gesture. A refresh
 * uses the given listener or, failing that, a parent StockEventFragment's loadCampaigns. Tapping a
 * banner opens WebViewActivity with a fixed configuration.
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

public class RecommendFragment extends Fragment {
    /**
     * Holds the view inflated in onCreateView and returned to the framework.
     */
    protected View rootView;
    /**
     * Starts empty and is replaced by the argument list when arguments exist. The adapter shares
     * this same list reference.
     */
    private ArrayList<BannerItem> recommendList = new ArrayList<>();
    /**
     * Null unless the fragment was built through newInstance; a refresh then reloads the campaign
     * screen holding it.
     */
    private StockEventFragment.RefreshListener listener = null;

    /**
     * Turns the spinner on first and then passes the layout to the listener, which is left to turn
     * it off. With no listener and no StockEventFragment parent, the spinner stays on.
     */
    private void refreshRecommend(SwipeRefreshLayout v) {
        v.setRefreshing(true);
        // The fallback is resolved lazily and cached in the field, so later refreshes reuse it
        // without checking the parent again.
        if (listener == null && getParentFragment() instanceof StockEventFragment) {
            listener = ((StockEventFragment) getParentFragment())::loadCampaigns;
        }
        if(listener != null) {
            listener.onRefresh(v);
        }
    }

    private static class RecommendAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private ArrayList<BannerItem> items;
        private Context context;

        RecommendAdapter(Context context, ArrayList<BannerItem> items, FragmentManager provider) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.context = context;
        }

        private void openItem(BannerItem item, View view) {
            // Every banner opens with the same fixed configuration; only linkUrl and summary vary.
            WebViewActivity.startWithConfig(this.context,
                    item.linkUrl, item.summary,"banner-event,banner-top,information-detail", 111, true, true, 1);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BannerItem item = this.items.get(position);
            RecommendViewHolder recommendViewHolder = (RecommendViewHolder)holder;
            // Glide loads each banner's imageUrl asynchronously into the holder's image view.
            Glide.with(this.context).load(item.imageUrl).into(recommendViewHolder.bannerImage);
            recommendViewHolder.titleView.setText(item.summary);
            // The click listener is set again on every bind, so a recycled holder always opens the
            // item now bound to it.
            holder.itemView.setOnClickListener((view) -> {
                openItem(item, view);
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view to the parent itself.
            View view = this.inflater.inflate(R.layout.item_recommend_layout, parent, false);
            return new RecommendViewHolder(view);
        }
    }

    private static class RecommendViewHolder extends RecyclerView.ViewHolder {
        ImageView bannerImage;
        TextView titleView;
        public RecommendViewHolder(View view) {
            super(view);
            this.bannerImage = view.findViewById(R.id.imvImage);
            this.titleView = view.findViewById(R.id.tvTitle);
        }
    }

    /**
     * 指定されたリストを引数(Bundle)に設定したこのクラスの新しいインスタンスを返します。
     *
     * @param items 表示するおすすめ一覧。
     * @param listener 引っ張って更新されたときに呼ばれるリスナー。
     * @return このクラスの新しいインスタンス。
     */
    public static RecommendFragment newInstance(ArrayList<BannerItem> items, StockEventFragment.RefreshListener listener) {
        RecommendFragment fragment = new RecommendFragment();
        Bundle arguments = new Bundle();
        // The key "RecommendList" must match the one read in onCreateView.
        arguments.putParcelableArrayList("RecommendList", items);
        // The listener lives only in this field, not in the Bundle. An instance rebuilt from its
        // arguments alone has a null listener and falls back to the parent fragment on refresh.
        fragment.listener = listener;
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(this.getLayoutId(), container, false);
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            recommendList = bundle.getParcelableArrayList("RecommendList");
        }
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        // adapter設定
        RecommendAdapter customAdapter = new RecommendAdapter(getContext(), recommendList, this.getFragmentManager());
        recyclerView.setAdapter(customAdapter);
        // Handler() binds to the calling thread's looper. After 200 ms the list is scrolled back
        // to its first item.
        new Handler().postDelayed(() -> {
            recyclerView.scrollToPosition(0);
        }, 200);

        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // The refresh indicator starts hidden each time the view is created.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(() -> refreshRecommend(refreshLayout));
        return rootView;
    }

    /**
     * Subclasses may supply another layout, but it must still contain the recycler_view and
     * swipe_refresh_layout ids used in onCreateView.
     */
    protected int getLayoutId() {
        return R.layout.fragment_recommend;
    }
}
