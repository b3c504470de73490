/*
 * Runs the top screen after login, and almost all of its data work is one chain of callbacks.
 * proceedWithoutLogin calls runWithToken, which calls initContent, which calls loadPointInfo; on
 * success that caches the point data, refreshes the exchange list and calls loadCampaigns, whose
 * banner result goes through loadBanners and then applyBanners. Button taps are collected by
 * onTopClick and sent on with sendMessage, and onMessage then switches on the view id. The banner
 * pager reads three parallel lists (bitmaps, links and titles), which are replaced together. A
 * flag read through AppPreferences.shouldShowIntro() decides whether applyBanners starts the
 * four-step intro chain or the banner auto-scroll.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import c.b.a.g.b_2;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.PointStampActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.Custom.View.WrapContentHeightViewPager;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.common.WebHosts;
import jp.prilafen.tlc.tlcPointApplication.model.BannerItem;
import jp.prilafen.tlc.tlcPointApplication.model.CampaignList;
import jp.prilafen.tlc.tlcPointApplication.model.LoginHistoryInfo;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.BannerLink;
import jp.prilafen.tlc.tlcPointApplication.util.BitmapUtils;
import jp.prilafen.tlc.tlcPointApplication.util.ImageLoader;
import jp.prilafen.tlc.tlcPointApplication.util.MembersIdTracking;
import jp.prilafen.tlc.tlcPointApplication.util.StringUtils;

/**
 * Top screen shown after login: name, point balance with expiry, a banner pager with page dots and
 * auto-scroll, a recommended list, an exchange list and a first-run intro sequence. It also
 * receives recommended-strip, main-screen and exchange-item callbacks.
 */
public class TopFragment extends AuthenticatedFragment2 implements MenuListener, StatusCallback, ExchangeTopAdapter.ItemClickListener {


    private static final String TAG = TopFragment.class.getSimpleName();
    private TextView usernameKanjiText, exchangeStatusText;
    private View pointView, pointHistoryView;
    private TextView pointValueText,pointExpireText;
    /**
     * Last PointInfo read from AppDataManager; it is reassigned in onCreateView, updatePointInfo
     * and onIntroFinished, and is never taken straight from a network callback.
     */
    private PointInfo userInfo;
    private ConstraintLayout myTlcLayout;
    private RecyclerView exchangeRecycler;
    private ImageView readingSquareButton,qrCodeButton,bonusButton;

    private BannerPagerAdapter bannerAdapter;
    private WrapContentHeightViewPager bannerPager;
    /**
     * Index i of bannerLinks, bannerTitles and bannerBitmaps describes the same page, and only
     * bannerBitmaps sets the page count.
     */
    private ArrayList<String> bannerLinks = new ArrayList<>();
    private ArrayList<String> bannerTitles = new ArrayList<>();
    private ArrayList<Bitmap> bannerBitmaps =new ArrayList<>();
    private ImageView bannerLeftButton,bannerRightButton;

    private LinearLayout moreOsusumeButton,moreTsukauLayout;
    private RadioGroup indicatorGroup;
    private RelativeLayout eventLayout;
    private RecyclerView osusumeRecycler;
    private OsusumeAdapter osusumeAdapter;
    /**
     * Created on the first startBannerAutoScroll call. Runnables posted with postDelayed carry
     * message what 0, so removeMessages(0) cancels any pending scroll step.
     */
    private Handler autoScrollHandler;
    /**
     * Kept so that the next startBannerAutoScroll can remove it before adding a new one; it is
     * null until the first call.
     */
    private ViewPager.OnPageChangeListener autoScrollListener;
    private ExchangeTopAdapter exchangeAdapter;

    /**
     * Shared by the point history, reading, QR, pay and bonus views, so all five go through the
     * same click gate and then through onMessage.
     */
    View.OnClickListener onClickListener = v -> {
        onTopClick(v);
    };

    /**
     * Also reached from the trailing cell of the recommended list, because onOsusumeMoreClick
     * performs a click on moreOsusumeButton.
     */
    private void onMoreOsusumeClick(View v) {
        showStockEvents();
    }

    /**
     * When isAdded() is false, progress is hidden and no point data is requested.
     */
    private void initContent() {
        // This runs before the isAdded() check, so the banner is opened even when the fragment is
        // no longer added.
        if(AppPreferences.shouldShowIntro()) {
            BannerLink.openBanner(getActivity());
        }

        if (!isAdded()) {
            hideProgress();
            return;
        }

        // First link of the load chain: point info, then both campaign lists, then the banner
        // images.
        loadPointInfo();
    }

    public static TopFragment newInstance() {
        return new TopFragment();
    }

    /**
     * Horizontal list of recommended items with one extra "more" cell at the end.
     * updateStockEvents clears and refills this adapter's own items list directly.
     */
    private static class OsusumeAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private ArrayList<BannerItem> items;
        private Context context;
        private MenuListener listener;

        OsusumeAdapter(Context context, ArrayList<BannerItem> items, MenuListener listener) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.context = context;
            this.listener = listener;
        }

        @Override

        public int getItemCount() {
            // One extra position for the "more" cell, so an empty item list still gives a count of
            // 1.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The position equal to items.size() is the "more" cell; with 3 items, positions 0 to
            // 2 are items and position 3 is "more".
            if (position == items.size()) {
                return 0; // 「おすすめをもっと見る」
            }
            return 1; // お知らせタイプ
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The "more" cell gets only a click listener; none of its child views are bound.
            if (getItemViewType(position) == 0) {
                holder.itemView.setOnClickListener(this::onMoreClicked);
            } else {
                BannerItem item = items.get(position);

                Glide.with(context).load(item.imageUrl).into(((BannerViewHolder) holder).imageView);
                ((BannerViewHolder) holder).titleView.setText(item.summary);

                // The lambda captures the item bound now, so the cell opens this item until it is
                // bound again.
                holder.itemView.setOnClickListener(v -> onOsusumeItemClick(item, v));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both view types share BannerViewHolder; only the inflated layout differs.
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.item_more_osusume_layout, parent, false);
                return new BannerViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.item_top_osusume_layout, parent, false);
                return new BannerViewHolder(view);
            }
        }

        private void onMoreClicked(View v) {
            listener.onOsusumeMoreClick();
        }

        /**
         * Forwards the tapped item to the fragment, which implements MenuListener.
         */
        private void onOsusumeItemClick(BannerItem item, View v) {
            // listener.openOsusumeItem opens these two values in a web view as link and title.
            listener.openOsusumeItem(item.linkUrl, item.summary);
        }
    }

    /**
     * Holds the image and title views that onBindViewHolder fills for item cells.
     */
    private static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;
        public BannerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imvImage);
            titleView = itemView.findViewById(R.id.tvTitle);
        }
    }

    /**
     * An inner class, so it reads whichever list bannerBitmaps currently points to. After
     * applyBanners swaps the list, the notifyDataSetChanged call in refreshView makes the pager
     * pick up the new count.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerBitmaps.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page is identified by the ImageView that instantiateItem returns.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setImageBitmap(bannerBitmaps.get(position));

            // adjustViewBounds lets the view height follow the bitmap's aspect ratio, and
            // CENTER_INSIDE neither crops nor scales up, which suits the bitmaps that loadBanners
            // has already narrowed to the pager width.
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            container.addView(imageView);
            // Every page shares one handler, and that handler reads the pager's current item
            // rather than this page's position.
            imageView.setOnClickListener(this::onBannerClick);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void onBannerClick(View v) {
            // When isClickAcceptable() returns false, no web view opens and no event is tracked.
            if(!isClickAcceptable()) return;

            // The current item indexes bannerLinks and bannerTitles, so the tap relies on their
            // alignment with bannerBitmaps.
            int position = bannerPager.getCurrentItem();
            String url = bannerLinks.get(position);
            String title = bannerTitles.get(position);
            WebViewActivity.startWithConfig(v.getContext(), url, title,
                    "banner-event,banner-top,information-detail", 111, true, true,0);

            // The event is tracked after the web view has been started, with the members id
            // parameter added before it is sent.
            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_BANNER");
            adjustEvent.setCallbackId("PrettyRandomIdentifier");
            MembersIdTracking.addMembersIdParameter(adjustEvent);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Puts a WebViewFragment3 into realtabcontent in place of the current content; if
     * getFragmentManager() returns null nothing happens. The transaction is not added to the back
     * stack.
     */
    private void openExchangePage(String url, String title) {
        if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.realtabcontent, WebViewFragment3.newInstance(url, title, true));
            ft.commit();
        }
    }

    /**
     * Looks up the views that the page callbacks (onMenuOpened, onIntroFinished) touch, so they are
     * in place before setPageCallback registers this fragment.
     */
    private void initViews() {
        myTlcLayout = rootView.findViewById(R.id.rlDialogMyTlc);

        // The adapter is attached before any banner data exists, so the pager starts with zero
        // pages.
        bannerAdapter = new BannerPagerAdapter();
        bannerPager = rootView.findViewById(R.id.view_pager);
        bannerPager.setAdapter(bannerAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every findViewById below goes through rootView, which is used only after this call.
        super.onCreateView(inflater, container, savedInstanceState);

        initViews();

        notifyUpdate();
        notifyRefresh();

        setLogo(R.drawable.toplogo);

        ((MainActivity) getActivity()).setPageCallback(this);

        usernameKanjiText = rootView.findViewById(R.id.top_usernameKanji);
        exchangeStatusText = rootView.findViewById(R.id.top_username);
        pointView = rootView.findViewById(R.id.view_point);
        pointView.setOnClickListener(this::onPointInfoClick);
        pointValueText = rootView.findViewById(R.id.pointvalue);
        pointExpireText = rootView.findViewById(R.id.tv_point_expire);

        // This listener only moves the dot. startBannerAutoScroll adds a separate listener for
        // timing, so once auto-scroll has started both run on every page change.
        bannerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectIndicator(position);
            }
        });
        indicatorGroup = rootView.findViewById(R.id.indicator);

        bannerLeftButton = rootView.findViewById(R.id.bannar_to_left);
        bannerLeftButton.setOnClickListener(this::onBannerLeftClick);

        bannerRightButton = rootView.findViewById(R.id.bannar_to_right);
        bannerRightButton.setOnClickListener(this::onBannerRightClick);

        // Cached data only; the screen text is filled later, when refreshView calls
        // updatePointInfo.
        userInfo = AppDataManager.getInstance().getPointInfo();

        pointHistoryView = rootView.findViewById(R.id.view_top_point_history);
        pointHistoryView.setOnClickListener(onClickListener);

        readingSquareButton = rootView.findViewById(R.id.btn_reading_square);
        readingSquareButton.setOnClickListener(onClickListener);

        qrCodeButton = rootView.findViewById(R.id.top_qr_code);
        qrCodeButton.setOnClickListener(onClickListener);

        // The pay button is not kept in a field, but its id still goes through onTopClick and
        // onMessage.
        rootView.findViewById(R.id.tlc_pay_btn).setOnClickListener(onClickListener);

        bonusButton = rootView.findViewById(R.id.btn_bonus);
        bonusButton.setOnClickListener(onClickListener);

        moreTsukauLayout = rootView.findViewById(R.id.more_tsukau);
        moreTsukauLayout.setOnClickListener(this::onMoreTsukauClick);

        eventLayout = rootView.findViewById(R.id.rl_event);

        exchangeRecycler = rootView.findViewById(R.id.rvExchangeTop);

        // The recommended list is set up only when getActivity() returns non-null.
        Activity activity = getActivity();
        // If getActivity() returns null here, osusumeRecycler and osusumeAdapter both stay null.
        if (activity != null) {
            LinearLayoutManager manager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            osusumeRecycler = rootView.findViewById(R.id.rv_osusume);
            osusumeRecycler.setLayoutManager(manager);
            osusumeAdapter = new OsusumeAdapter(activity, new ArrayList<>(), this);

            osusumeRecycler.setAdapter(osusumeAdapter);
        }

        moreOsusumeButton = rootView.findViewById(R.id.more_osusume);
        moreOsusumeButton.setOnClickListener(this::onMoreOsusumeClick);

        // Built from the cached point info; handlePointInfo updates the disabled state once fresh
        // data arrives.
        setupExchangeList();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending auto-scroll step so that none runs after the fragment is destroyed.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeMessages(0);
        }
        hideProgress();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume redraws the point text, the banners and the dots from cached data, without a
        // new request.
        refreshView();
    }

    @SuppressLint("DefaultLocale")
    void refreshView() {
        updatePointInfo();
        bannerAdapter.notifyDataSetChanged();
        bannerPager.setCurrentItem(0);

        listener.refreshMenu();
    }

    @Override
    public void onMessage(Message message) {
        AdjustEvent adjustEvent = null;
        switch (message.what) {
            case R.id.view_top_point_history:
                showPointHistory();
                adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_POINT_HISTORY");
                break;
            
            case R.id.btn_reading_square:
                showQrCodeReader();
                adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_READING_SQUARE");
                break;
            case R.id.top_qr_code:
                showQrCodeScreen();
                adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_QR_CODE");
                break;
    
            case R.id.tlc_pay_btn:
                showPayTop();
                adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_PAY");
                break;
    
            case R.id.btn_bonus:
                // No event for this button; checkStamp chooses between a new request and opening
                // the stamp screen directly.
                checkStamp();
                break;
        }
        // Every tracked event gets the same callback id and the members id parameter before it is
        // sent.
        if(adjustEvent != null) {
            adjustEvent.setCallbackId("PrettyRandomIdentifier");
            MembersIdTracking.addMembersIdParameter(adjustEvent);
            Adjust.trackEvent(adjustEvent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logDebug(TAG, "onSaveInstanceState()");
    }

    @Override
    protected int getLayoutId() {
            return R.layout.fragment_top_screen;
    }

    @Override
    protected String getTitle() {
        return "ログイン後トップ";
    }


    /**
     * When offline, only the progress indicator is cleared.
     */
    @Override
    protected void proceedWithoutLogin() {
        if (!checkNetwork()) {
            hideProgress();
            return;
        }
        runWithToken(this::initContent);
    }

    @Override
    protected void onLoginDone() {
        // Finishes the whole activity rather than reloading this screen.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onOsusumeMoreClick() {
        // Goes through the same click path as the "more" button, so both show the stock events.
        moreOsusumeButton.performClick();
    }

    @Override
    public void onBackPressed(int code) {
        AppLog.logDebug(TAG, "onBackPressed");

        if (getActivity() == null) return;

        // Yes closes the activity, and No leaves the screen as it is. No dialog appears when
        // getActivity() returns null.
        ErrorDialogs.showConfirm019(getActivity(), new ErrorDialogs.ConfirmListener() {
            @Override
            public void onNo() {
            }

            @Override
            public void onYes() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onMenuOpened() {
        // Hides the myTlcLayout panel that showMyTlcDialog may have made visible.
        myTlcLayout.setVisibility(View.GONE);
    }

    @Override
    public void openOsusumeItem(String url, String title) {
        // Called by OsusumeAdapter with the item's linkUrl and summary, and uses the same config
        // string and flags as a banner tap.
        WebViewActivity.startWithConfig(getActivity(), url, title,
                "banner-event,banner-top,information-detail", 111, true, true, 0);
    }

    @Override
    public void onItemClick(String url) {
        // Each case is an exact string match; a value not listed does nothing. A null url would
        // throw, because a switch on a String calls hashCode.
        switch (url) {
            case "MORE_KOUKANSAKI":
                showPointExchange();
                break;

            case "https://points.example/exchange/waon/":
                openExchangePage(url, "WAONポイントへ交換");
                break;
            case "https://points.example/exchange/dotmoney/amazongift":
                openExchangePage(url, "Amazonギフト券へ交換");
                break;
            case "https://points.example/exchange/dotmoney/paypay":
                openExchangePage(url, "PayPayマネーライト");
                break;
            case "https://points.example/exchange/pointpay/":
                openExchangePage(url, "Sampleポイント支払を利用");
                break;
            case "https://points.example/member_service/selection/index/index":
                openExchangePage(url, "Sampleセレクションへ交換");
                break;
            case "https://points.example/member_service/donation/index":
                openExchangePage(url, "Sampleポイント募金");
                break;
            case "https://points.example/exchange/dotmoney":
                openExchangePage(url, "ドットマネーへ交換");
                break;
        }
    }

    /**
     * Fills the name, exchange status, balance and expiry from the cached PointInfo, then rebuilds
     * one dot for each banner page.
     */
    private void updatePointInfo() {
        Activity activity = getActivity();
        if (activity == null) return;

        userInfo = AppDataManager.getInstance().getPointInfo();  // 最新版を取得

        usernameKanjiText.setText(userInfo.nameKanji + "様");
        exchangeStatusText.setText("ポイント交換：" + userInfo.membersExchangeStatus);

        pointValueText.setText(StringUtils.formatWithCommas(userInfo.usablePoint));

        long expireDate = userInfo.expireDate;
        String expireDateMessage = "";

        // When expireDate is 0, no date text is added, and the expire_point string gets
        // expirePoint with an empty suffix.
        if (expireDate != 0) {
            // yyyyMMdd 形式の数値を年・月・日に分解する
            long year = expireDate / 10000;

            // The number packs digits as YYYYMMDD: dividing by 10000 keeps YYYY, dividing by 100
            // and then taking % 100 keeps MM, and % 100 on its own keeps DD.
            long month = (expireDate / 100) % 100;

            long day = expireDate % 100;

            // The format zero-pads, so month 3 and day 7 come out as 03 and 07.
            expireDateMessage = String.format("%04d/%02d/%02d", year, month, day);
            expireDateMessage = "\n（" + expireDateMessage + "期限）";
        }

        if (getActivity() != null) pointExpireText.setText(activity.getString(R.string.expire_point, userInfo.expirePoint, expireDateMessage));

        // Old dots are removed first, so repeated calls do not pile up dots.
        indicatorGroup.removeAllViews();
        indicatorGroup.clearCheck();

        if (getActivity() != null) {
            for (int i = 0; i < bannerAdapter.getCount(); ++i) {
                RadioButton radioButton = new RadioButton(getContext());
                // The dots are for display only; they change only through selectIndicator.
                radioButton.setFocusable(false);
                radioButton.setClickable(false);
                radioButton.setButtonDrawable(R.drawable.indicator);
                indicatorGroup.addView(radioButton, i);
            }
        }

        // With zero banners no dot exists, and selectIndicator does nothing.
        selectIndicator(0);
    }

    /**
     * Third step of the intro chain. It scrolls down and builds a c_2 with llBanner and
     * intro_about_banner; when the callback's b method runs, showBonusIntro follows.
     */
    private void showBannerIntro() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        ScrollView scrollTop = rootView.findViewById(R.id.scrollTop);
        // ScrollView.scrollTo clamps to the largest scroll offset, so passing getBottom() scrolls
        // as far down as possible.
        scrollTop.scrollTo(0, scrollTop.getBottom());

        View target = requireView().findViewById(R.id.llBanner);
        c.b.a.c_2 builder = new c.b.a.c_2(activity);
        builder.e(target);
        builder.d(R.layout.intro_about_banner);
        builder.c(b_2.top);
        builder.b(new c.b.a.f.d_2() {
            @Override
            public void b(View view) {
                showBonusIntro();
            }

            @Override
            public void a(View view) {

            }
        });
        builder.a().g(null, true);
    }

    /**
     * Shows myTlcLayout only when shouldShowIntro() returns true. A tap on the panel hides it
     * again, and so does onMenuOpened.
     */
    private void showMyTlcDialog() {
        if (AppPreferences.shouldShowIntro()) {
            myTlcLayout.setVisibility(View.VISIBLE);
            myTlcLayout.setOnClickListener(v -> v.setVisibility(View.GONE));
        }
    }

    /**
     * Fourth and last step of the intro chain; its b callback calls notifyIntroFinished and then
     * redraws the screen with refreshView.
     */
    private void showBonusIntro() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        ScrollView scrollTop = rootView.findViewById(R.id.scrollTop);
        scrollTop.scrollTo(0, scrollTop.getBottom());

        View target = requireView().findViewById(R.id.btn_bonus);
        c.b.a.c_2 builder = new c.b.a.c_2(activity);
        builder.e(target);
        builder.d(R.layout.intro_about_bonus);
        builder.c(b_2.top);
        builder.b(new c.b.a.f.d_2() {
            @Override
            public void b(View view) {
                notifyIntroFinished();

                refreshView();
            }

            @Override
            public void a(View view) {

            }
        });
        builder.a().g(null, true);
    }

    /**
     * Second step of the intro chain; unlike the banner and bonus steps, it does not scroll first.
     */
    private void showEventIntro() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        View target = requireView().findViewById(R.id.llEvent);
        c.b.a.c_2 builder = new c.b.a.c_2(activity);
        builder.e(target);
        builder.d(R.layout.intro_about_event);
        builder.c(b_2.top);
        builder.b(new c.b.a.f.d_2() {
            @Override
            public void b(View view) {
                showBannerIntro();
            }

            @Override
            public void a(View view) {

            }
        });
        builder.a().g(null, true);
    }

    /**
     * First step of the intro chain, started by applyBanners when shouldShowIntro() returns false.
     * Each step's b callback starts the next one, in the order point, event, banner, bonus. Only
     * this step's a callback changes the intro flag.
     */
    private void showPointIntro() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        View target = requireView().findViewById(R.id.llPoint);
        c.b.a.c_2 builder = new c.b.a.c_2(activity);
        builder.e(target);
        builder.d(R.layout.intro_about_point);
        builder.c(b_2.bottom);
        builder.b(new c.b.a.f.d_2() {
            @Override
            public void b(View view) {
                showEventIntro();
            }

            @Override
            public void a(View view) {
                // With the flag set to true, later applyBanners calls start auto-scroll instead of
                // the intro.
                AppPreferences.setShowIntro(true);
            }
        });
        builder.a().g(null, true);
    }

    /**
     * Opens PointStampActivity and finishes this activity only when a session checkpoint is held;
     * otherwise nothing happens.
     */
    private void openPointStamp(boolean showGiftIcon) {
        Activity activity = getActivity();
        if (activity == null) return;

        if(AppDataManager.getInstance().hasSessionCheckPoint()) {
            PointStampActivity.start(activity, showGiftIcon);
            activity.finish();
        }
    }

    /**
     * Checking a RadioButton inside a RadioGroup unchecks the one checked before, so only the
     * current page's dot stays marked. Whenever any dots exist, position must be a valid dot
     * index.
     */
    private void selectIndicator(int position) {
        if (indicatorGroup.getChildCount() > 0) {
            RadioButton button = (RadioButton) indicatorGroup.getChildAt(position);
            button.setChecked(true);
        }
    }
    /**
     * Skips items whose participated is "1" and keeps at most the first six others, in order.
     * participated must not be null. With no items kept, the whole section is hidden.
     */
    private void updateStockEvents(ArrayList<BannerItem> bannerItems) {
        // For example, with eight items where only the second has participated "1", the items kept
        // are the 1st and the 3rd to 7th; the 8th is dropped because six are already held.
        osusumeAdapter.items.clear();
        for (BannerItem item: bannerItems) {
            if (!item.participated.equals("1") && osusumeAdapter.items.size() < 6) {
                osusumeAdapter.items.add(item);
            }
        }
        // eventLayout and osusumeRecycler follow the same visibility rule.
        eventLayout.setVisibility(osusumeAdapter.items.size() == 0 ? View.GONE : View.VISIBLE);
        osusumeRecycler.setVisibility(osusumeAdapter.items.size() == 0 ? View.GONE : View.VISIBLE);

        osusumeAdapter.notifyDataSetChanged();
    }

    /**
     * A tap that passes isClickAcceptable() is forwarded with its view id, and onMessage switches
     * on the same ids.
     */
    private void onTopClick(View v) {
        if(!isClickAcceptable()) return;

        sendMessage(v.getId());
    }

    /**
     * Three cases. With no session for today, it shows progress and requests the stamp card with a
     * token. With today's session but the stamp not yet shown, it marks the stamp shown and opens
     * it with the gift icon. Otherwise it opens the stamp without the gift icon.
     */
    private void checkStamp() {
        if(!AppPreferences.SessionCheckPointStore.isSessionToday()) {
            showProgress();

            runWithToken(this::requestStampCard);
        } else if (!AppPreferences.SessionCheckPointStore.hasShownPointStamp()) {
            AppPreferences.SessionCheckPointStore.markPointStampShown();

            openPointStamp(true);
        } else {
            openPointStamp(false);
        }
    }

    /**
     * isExchangeBlocked() is evaluated once, when the adapter is created; handlePointInfo later
     * updates it with setDisabled.
     */
    private void setupExchangeList() {
        Activity activity = getActivity();
        if (activity == null) return;

        exchangeAdapter = new ExchangeTopAdapter(getExchangeUrls(), this, isExchangeBlocked());
        exchangeRecycler.setAdapter(exchangeAdapter);
        exchangeRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
    }

    /**
     * Fills every index with null first, so load callbacks can set their bitmap by index in any
     * order. Links, titles and bitmaps all get one entry per campaign item in the same order, and
     * are swapped in together. The banner click depends on that alignment.
     */
    private void loadBanners(CampaignList campaignList) {
        ArrayList<String> urls = new ArrayList<>();
        // The link list sits in a one-element array, and applyBanners takes element 0 of that
        // array.
        final ArrayList<String>[] lUrls = new ArrayList[]{new ArrayList<>()};
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // Read once, before any image loads, and used as the target width for every scaled bitmap
        // and every placeholder bitmap.
        final int width = bannerPager.getWidth();
        AppLog.logDebug(TAG, "getBannarImage() start");

        for (BannerItem item: campaignList.campaigns) {
            urls.add(item.imageUrl);
            lUrls[0].add(item.linkUrl);
            titles.add(item.summary);
            bitmaps.add(null);
        }

        FragmentActivity activity = getActivity();
        // Without an activity no image is requested, and the current banners stay as they are.
        if (activity != null) {
        ImageLoader.loadImages(activity, urls, new ImageLoader.ImageLoadListener() {
            @Override
            public void onBitmapLoaded(int index, Bitmap bitmap) {
                runOnUi(()->{
                    Bitmap resized = bitmap;
                    // Only bitmaps wider than the pager are shrunk, by the factor width / bitmap
                    // width; a 1080 px pager and a 1440 px image give 0.75. Narrower bitmaps keep
                    // their size.
                    if (width < bitmap.getWidth()) {
                        float scale = (float) width / bitmap.getWidth();
                        resized = BitmapUtils.resize(bitmap, scale);
                    }
                    // Set on the UI thread; because the list was sized up front, setting by index
                    // stays in range.
                    bitmaps.set(index, resized);
                });
            }

            @Override
            public void onImageError(int index, Exception e) {
                // URLをログに残す
                AppLog.logError(TAG, "getBannarImage() onFailed url:" +
                        ImageLoader.decodeUrl(urls.get(index)) +
                        " exception:" + e.toString());

                // 失敗時のダミーセットを入れる
                runOnUi(()->{
                   // A placeholder one pixel tall fills the failed slot, so the page count and the
                   // link indexes stay aligned.
                   Bitmap dummy = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
                   bitmaps.set(index, dummy);
                });
            }

            @Override
            public void onAllLoaded() {
                runOnUi(()->{
                    // Switches to the UI thread before the lists are swapped and the screen is
                    // redrawn.
                    applyBanners(bitmaps, lUrls);
                });
            }

            // Swaps in the new bitmaps, links and titles before refreshView, so page count and
            // indicators come from the new data. If the intro has not run yet, the intro sequence starts.
            // Otherwise auto-scroll starts.
            private void applyBanners(ArrayList<Bitmap> loadedBitmaps, ArrayList<String>[] loadedLinkUrls) {
                // The banner progress bar is hidden even when the fragment is no longer added.
                rootView.findViewById(R.id.pbBanner).setVisibility(View.INVISIBLE);
                bannerBitmaps = loadedBitmaps;
                bannerLinks = loadedLinkUrls[0];
                bannerTitles = titles;

                if (!isAdded()) {
                    hideProgress();
                    return;
                }

                refreshView();
                AppLog.logDebug(TAG, "getBannarImage() end");

                if (!AppPreferences.shouldShowIntro()) {
                    updatePointInfo();
                    showPointIntro();
                } else {
                    startBannerAutoScroll();
                }
            }
        });
        }
    }

    /**
     * Sends two independent campaign requests, one for the top-page banners and one for stock
     * events. Their results can arrive in either order, each callback checks isAdded() on its own,
     * and an error from either goes to showApiError.
     */
    private void loadCampaigns() {
        // バナー情報を取得する
        TlcApi.getCampaignList(TlcApi.CampaignFlag.CAMPAIGN_FLAG_TOPPAGE, new TlcApi.CampaignListCallback() {
            @Override
            public void onSuccess(CampaignList campaignList) {
                // Moves to the UI thread before any view is touched.
                runOnUi(()->handleBanners(campaignList));
            }

            private void handleBanners(CampaignList campaignList) {
                if (!isAdded()) {
                    hideProgress();
                    return;
                }
                loadBanners(campaignList);
            }

            @Override
            public void onError(int responseCode, String errorBody) {
                AppLog.logDebug(TAG, "RestApi.getCampaignList() onError <%d:%s>", responseCode, errorBody);
                showApiError(responseCode, errorBody);
            }
        });

        TlcApi.getCampaignList(TlcApi.CampaignFlag.CAMPAIGN_FLAG_STOCKEVENTPAGE, new TlcApi.CampaignListCallback() {
            @Override
            public void onSuccess(CampaignList campaignList) {
                // Stock-event results fill the recommended list through updateStockEvents.
                runOnUi(()->handleStockEvents(campaignList));
            }

            private void handleStockEvents(CampaignList campaignList) {
                if (!isAdded()) {
                    hideProgress();
                    return;
                }
                updateStockEvents(campaignList.campaigns);
            }

            @Override
            public void onError(int responseCode, String errorBody) {
                AppLog.logDebug(TAG, "RestApi.getCampaignList() onError <%d:%s>", responseCode, errorBody);
                showApiError(responseCode, errorBody);
            }
        });
    }

    /**
     * The order here is passed to ExchangeTopAdapter unchanged. The last entry is a marker rather
     * than a URL, and onItemClick maps it to showPointExchange.
     */
    private ArrayList<String> getExchangeUrls() {
        final ArrayList<String> urls = new ArrayList<>();

        urls.add("https://points.example/exchange/waon/");                       // WAONポイントへ交換
        urls.add("https://points.example/exchange/dotmoney/paypay");             // PayPayマネーライト
        urls.add("https://points.example/exchange/pointpay/");                   // ポイント支払を利用
        urls.add("https://points.example/member_service/selection/index/index"); // セレクションへ交換
        urls.add("https://points.example/member_service/donation/index");        // ポイント募金
        urls.add("https://points.example/exchange/dotmoney");                    // ドットマネーへ交換

        urls.add("MORE_KOUKANSAKI");

        return urls;
    }

    /**
     * Point data is cached before the isAdded() check, so later reads see it either way. The exchange
     * list is then re-evaluated, because blocking depends on this data.
     */
    private void loadPointInfo() {
        TlcApi.getPointInfo(new TlcApi.PointInfoCallback() {
            @Override
            public void onSuccess(PointInfo pointInfo) {
                runOnUi(()->handlePointInfo(pointInfo));
            }

            private void handlePointInfo(PointInfo pointInfo) {
                AppDataManager.getInstance().setPointInfo(pointInfo);  // 最新版を保存する

                if (!isAdded()) {
                    hideProgress();
                    return;
                }
                
                // Updated after caching, because isExchangeBlocked reads AppDataManager rather
                // than the pointInfo parameter.
                exchangeAdapter.setDisabled(isExchangeBlocked());
                exchangeAdapter.notifyDataSetChanged();

                // Campaigns are requested only after point info succeeds, so a point-info error
                // leaves the banners and the recommended list unloaded.
                loadCampaigns();

                if(AppPreferences.shouldShowIntro()) {
                    String updateDateStr = AppPreferences.getBillingUpdateDate();
                    // Shown when the server's billingUpdateDate is non-empty and either nothing is
                    // stored or the new value is larger as a number: stored 100 and new 150 show
                    // it, new 100 does not. Both strings must parse as long.
                    if (!TextUtils.isEmpty(pointInfo.billingUpdateDate) &&
                            (TextUtils.isEmpty(updateDateStr) || Long.parseLong(pointInfo.billingUpdateDate) > Long.parseLong(updateDateStr))) {

                        showMyTlcDialog();
                        markBillingNoticeShown(Boolean.TRUE, pointInfo.billingUpdateDate);
                    }
                }
            }

            @Override
            public void onError(int responseCode, String errorBody) {
                AppLog.logDebug(TAG, "RestApi.getPointInfo() onError <%d:%s>", responseCode, errorBody);
                showApiError(responseCode, errorBody);
            }
        });
    }

    /**
     * Runs the same billing-date check as handlePointInfo, without the shouldShowIntro() guard,
     * then starts auto-scroll and calls BannerLink.openBanner.
     */
    @Override
    public void onIntroFinished() {
        userInfo = AppDataManager.getInstance().getPointInfo();  // 最新版を取得

        String updateDateStr = AppPreferences.getBillingUpdateDate();
        if (!TextUtils.isEmpty(userInfo.billingUpdateDate) &&
                (TextUtils.isEmpty(updateDateStr) || Long.parseLong(userInfo.billingUpdateDate) > Long.parseLong(updateDateStr))) {
            
            showMyTlcDialog();
            markBillingNoticeShown(true, userInfo.billingUpdateDate);
        }
        startBannerAutoScroll();

        BannerLink.openBanner(getActivity());
    }

    /**
     * Repeated calls reuse the handler and clear its pending steps, so only one chain of timed
     * steps runs.
     */
    private void startBannerAutoScroll() {
        if (autoScrollHandler == null) {
            autoScrollHandler = new Handler();
        } else {
            autoScrollHandler.removeMessages(0);
        }

        // Replaces the listener of an earlier call instead of adding another.
        bannerPager.removeOnPageChangeListener(autoScrollListener);
        bannerPager.addOnPageChangeListener(autoScrollListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                              int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag by the user cancels the pending step, and the next onPageSelected
                // schedules a new one.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    autoScrollHandler.removeMessages(0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Each selected page schedules the next move after 3000 ms and wraps after the
                // last page; with 3 pages, page 2 goes back to page 0.
                autoScrollHandler.removeMessages(0);
                Runnable r = () -> {
                    if (position + 1 < bannerAdapter.getCount()) {
                        bannerPager.setCurrentItem(position + 1);
                    } else {
                        bannerPager.setCurrentItem(0);
                    }
                };
                autoScrollHandler.postDelayed(r, 3000);
            }
        });

        // The first step jumps straight to page 1; after that, onPageSelected keeps the chain
        // going. With no pages, nothing is posted.
        if (bannerAdapter.getCount() > 0) {
            autoScrollHandler.postDelayed(this::showSecondBanner, 3000);
        }
    }

    /**
     * Blocked when loginId is empty, when the checkpoint-shown setting is on, or when
     * membersExchangeStatus is one of the two status texts. Neither may be null.
     */
    private boolean isExchangeBlocked() {
        PointInfo pointInfo = AppDataManager.getInstance().getPointInfo();

        if (pointInfo.loginId.isEmpty()) return true;

        if (AppDataManager.getInstance().getMemberCard().isCheckPointShown()) return true;

        // 「ポイント交換状況メッセージ」が「交換不可」なら無効
        if (pointInfo.membersExchangeStatus.equals("交換不可")) return true;

        // 「ポイント交換状況メッセージ」が「自動交換中」なら無効
        if (pointInfo.membersExchangeStatus.equals("自動交換中")) return true;

        return false;
    }
    
    /**
     * Sets the checkpoint-shown flag to true before the request, and both the success and the
     * error callback set it back to false.
     */
    private void requestStampCard() {
        AppPreferences.SessionCheckPointStore.setCheckPointShown(true);
        TlcApi.getLoginHistory(new TlcApi.LoginHistoryCallback() {
            @Override
            public void onSuccess(LoginHistoryInfo loginHistory) {
                hideProgress();
                AppPreferences.SessionCheckPointStore.setCheckPointShown(false);

                // Return code "09" stops here: no checkpoint is saved and no screen opens.
                if("09".equals(loginHistory.returnCode)) return;

                // Kept both in memory and in preferences before the isAdded() check, so it is
                // stored even when the fragment is gone.
                AppDataManager.getInstance().setSessionCheckPoint(loginHistory);
                AppPreferences.SessionCheckPointStore.saveSessionCheckPoint(loginHistory);

                if (!isAdded()) return;

                // Marks the stamp as shown, so the second case in checkStamp does not apply again.
                if (!AppPreferences.SessionCheckPointStore.hasShownPointStamp()) {
                    AppPreferences.SessionCheckPointStore.markPointStampShown();
                }

                // The gift icon is shown only when returnCode is "00".
                openPointStamp("00".equals(loginHistory.returnCode));
            }

            @Override
            public void onError(int responseCode, String errorBody) {
                hideProgress();
                AppPreferences.SessionCheckPointStore.setCheckPointShown(false);
                showApiError(responseCode, errorBody);
            }
        });
    }

    private void showSecondBanner() {
        // Called once, 3000 ms after startBannerAutoScroll, to begin the cycle that onPageSelected
        // continues.
        bannerPager.setCurrentItem(1);
    }

    private void onPointInfoClick(View view) {
        if (!isClickAcceptable()) return;

        Context context = view.getContext();
        // The URL is normalized before the web view opens it.
        WebHosts.normalize("https://points.example/member_service/point/info/");
        WebViewActivity.start(context, "https://points.example/member_service/point/info/",
                "ポイントご利用状況", 111, true, true, 0);
    }

    /**
     * The left and right arrows stop at the ends instead of wrapping, unlike auto-scroll.
     */
    private void onBannerLeftClick(View view) {
        int pos = bannerPager.getCurrentItem();
        if (pos - 1 >= 0) {
            bannerPager.setCurrentItem(pos - 1);
        }
    }

    private void onBannerRightClick(View view) {
        int pos = bannerPager.getCurrentItem();
        if (pos + 1 < bannerAdapter.getCount()) {
            bannerPager.setCurrentItem(pos + 1);
        }
    }

    /**
     * Same destination as the "more" marker in onItemClick, but behind the click gate.
     */
    private void onMoreTsukauClick(View view) {
        if (!isClickAcceptable()) return;

        showPointExchange();
    }

}
