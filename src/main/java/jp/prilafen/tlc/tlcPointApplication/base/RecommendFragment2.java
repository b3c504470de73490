/*
 * Shows a pull-to-refresh list of banners, each with an image loaded by Glide and its summary
 * text, and opens a tapped banner's link in WebViewActivity. The list reaches the fragment through
 * newInstance as a parcelable argument and is read back in onCreateView. The refresh callback is
 * only a field, so refreshList falls back to the parent StockEventFragment's loadCampaigns.
 * refreshList turns the spinner on and hands the layout to the callback; the only
 * setRefreshing(false) in this class is in onCreateView.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.model.BannerItem;

public class RecommendFragment2 extends Fragment {

    /**
     * Starts empty, so the adapter still gets a list when there are no arguments.
     */
    private ArrayList<BannerItem> items = new ArrayList<>();
    protected View rootView;
    /**
     * Held only in this field, not in the arguments. A fragment recreated by the system has none,
     * so refreshList takes the campaign screen holding it.
     */
    private StockEventFragment.RefreshListener listener = null;

    private void refreshList(SwipeRefreshLayout swipeRefreshLayout) {
        // プルダウンの表示
        swipeRefreshLayout.setRefreshing(true);
        // The method reference is cached in the field, so later refreshes reuse it. With no
        // callback and a parent that is not a StockEventFragment, the spinner is shown and nothing
        // is called.
        if (listener == null && getParentFragment() instanceof StockEventFragment) {
            listener = ((StockEventFragment) getParentFragment())::loadCampaigns;
        }
        if(listener!=null){
            listener.onRefresh(swipeRefreshLayout);
        }
    }

    public static RecommendFragment2 newInstance(ArrayList<BannerItem> list, StockEventFragment.RefreshListener listener) {
        RecommendFragment2 fragment = new RecommendFragment2();
        Bundle bundle = new Bundle();
        // Stored under "AllList", the same key that onCreateView reads.
        bundle.putParcelableArrayList("AllList", list);
        fragment.listener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(getLayoutResId(), container, false);


        Bundle args = getArguments();
        if (args != null) {
            // Replaces the empty default with the list passed to newInstance.
            items = args.getParcelableArrayList("AllList");
        }

        // RecyclerViewの設定
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        // The adapter keeps this same list reference, and its item count is the list's size.
        RecommendAdapter adapter = new RecommendAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);

        // 少し遅らせていちばん上までスクロールする
        new Handler().postDelayed(() -> {
                    // A Handler made without a looper binds to the calling thread's looper, here
                    // the main thread, so the scroll runs there 200 ms later.
                    recyclerView.scrollToPosition(0);
                }, 200
        );

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // プルダウンの非表示
        swipeRefreshLayout.setRefreshing(false);
        // The lambda captures this layout, so refreshList and the callback get the same instance.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshList(swipeRefreshLayout));
        return rootView;
    }

    /**
     * Protected so that a subclass can swap the layout; any replacement must still contain
     * recycler_view and swipe_refresh_layout.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_osusume_all;
    }

    // Adapterクラス
    private static class RecommendAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private ArrayList<BannerItem> items;
        private Context context;

        RecommendAdapter(Context context, ArrayList<BannerItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Final so that the click lambda below captures this row's own item.
            final BannerItem item = items.get(position);

            // The cast holds because onCreateViewHolder here only ever creates ItemViewHolder.
            Glide.with(context).load(item.imageUrl).into(((ItemViewHolder) holder).imageView);
            ((ItemViewHolder) holder).titleView.setText(item.summary);
            // The listener is replaced on every bind, so a recycled row opens the item it
            // currently shows.
            holder.itemView.setOnClickListener((v) -> {
                // バナーのリンク先を開く
                openBannerLink(item, v);
            });
        }

        private void openBannerLink(final BannerItem tag, final View view) {
            // Comma-separated tags passed to startWithConfig along with the banner's link and
            // summary.
            String tags = "banner-event,banner-top,information-detail";
            WebViewActivity.startWithConfig(context, tag.linkUrl, tag.summary, tags,
                    111,
                    true, true, 1);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_recommend_layout, parent, false);
            return new RecommendFragment2.ItemViewHolder(view);
        }
    }

    // ViewHolder
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // Both views are looked up once per holder and reused on every bind.
            imageView = itemView.findViewById(R.id.imvImage);
            titleView = itemView.findViewById(R.id.tvTitle);
        }

        ImageView imageView;
        TextView titleView;
    }
}
