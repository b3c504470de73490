/*
 * Feeds a RecyclerView of exchange buttons from a list of URL strings. onCreateViewHolder inflates
 * each row and caches its image and "more" views, and onBindViewHolder picks a drawable for the
 * URL and wires a click that hands the URL back through ItemClickListener. A single disabled flag,
 * set in the constructor or by setDisabled, dims URL rows to half alpha and removes their click
 * listener. The "MORE_KOUKANSAKI" entry ignores the flag.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.prilafen.tlc.tlcPointApplication.R;

class ExchangeTopAdapter extends RecyclerView.Adapter<ExchangeTopAdapter.ExchangeViewHolder> {

    private ArrayList<String> items;
    private ItemClickListener listener;

    interface ItemClickListener {
        void onItemClick(String url);
    }

    /**
     * Read only at bind time, so a change made through setDisabled reaches a row the next time
     * that row is bound.
     */
    private boolean disabled;

    public ExchangeTopAdapter(ArrayList<String> items, ItemClickListener listener, boolean disabled) {
        this.items = items;
        this.listener = listener;
        this.disabled = disabled;
    }

    private void onItemClicked(String url, View view) {
        listener.onItemClick(url);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ExchangeViewHolder holder, int position) {
        ImageView image = holder.getImage();
        String url = items.get(position);
        // Each of the six URLs below maps to its own drawable; any other value leaves resID at 0.
        int resID = 0;

        switch (url) {
            case "https://points.example/exchange/waon/":
                resID = R.drawable.topbtn_chanegewaon;
                break;
            case "https://points.example/exchange/dotmoney/paypay":
                resID = R.drawable.topbtn_chanege_paypay;
                break;
            case "https://points.example/exchange/pointpay/":
                resID = R.drawable.topbtn_chanegeshiharai;
                break;
            case "https://points.example/member_service/selection/index/index":
                resID = R.drawable.topbtn_chanegeselection;
                break;
            case "https://points.example/member_service/donation/index":
                resID = R.drawable.topbtn_chanegebokin;
                break;
            case "https://points.example/exchange/dotmoney":
                resID = R.drawable.topbtn_chanege_money;
                break;
        }


        // Starts false so the "MORE_KOUKANSAKI" row stays clickable at full alpha even while the
        // adapter is disabled; only URL rows copy the disabled flag.
        boolean itemDisabled = false;
        if (url.equals("MORE_KOUKANSAKI")) {
            // Holders are recycled between row types, so both branches set the visibility of both
            // the image and the more view; a reused holder could otherwise keep the other type's
            // visibility.
            image.setVisibility(View.GONE);
            holder.getMoreView().setVisibility(View.VISIBLE);
        } else {
            image.setImageDrawable(ContextCompat.getDrawable(image.getContext(), resID));
            image.setVisibility(View.VISIBLE);
            holder.getMoreView().setVisibility(View.GONE);
            itemDisabled = disabled;
        }

        // The listener is cleared explicitly because a recycled holder may still carry one from an
        // earlier enabled binding.
        if (itemDisabled) {
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setAlpha(1.0f);
            // The lambda captures this binding's url, so a click reports the URL the row currently
            // shows.
            holder.itemView.setOnClickListener(view ->
                    onItemClicked(url, view)
            );
        }
    }

    @Override
    public ExchangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.item_exchange_top, parent, false);
        return new ExchangeViewHolder(view);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public static class ExchangeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final View moreView;

        public ExchangeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imgExchangeTop);
            moreView = itemView.findViewById(R.id.vMore);
        }

        public ImageView getImage() {
            return image;
        }

        public View getMoreView() {
            return moreView;
        }
    }
}
