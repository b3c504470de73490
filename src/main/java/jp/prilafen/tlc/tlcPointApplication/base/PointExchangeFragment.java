/*
 * Shows the point exchange screen, drawing each exchange target either as active with a click
 * listener or greyed out with none, according to the members exchange status of the PointInfo held
 * by AppDataManager. On view creation, initExchangeImages records the table-driven targets and
 * redraws everything from the stored status. After the network check, proceedWithoutLogin goes
 * through runWithToken to fetch fresh PointInfo from TlcApi, store it and redraw via runOnUi. A
 * click on an enabled target maps its view id to a web address and a screen name and swaps in a
 * WebViewFragment3, while the pay button goes to the listener's payment screen.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;

/**
 * Serves as the single click listener for the pay button, every target and the cancel view, so
 * onClick dispatches purely by view id.
 */
public class PointExchangeFragment extends AuthenticatedFragment2
        implements View.OnClickListener {
    private static final String TAG = PointExchangeFragment.class.getSimpleName();

    /**
     * Holds the active and the disabled drawable of one table-driven target; both are Integer and
     * are unboxed when handed to setImageResource.
     */
    private class ExchangeImagePair {
        public Integer imageResId;
        public Integer disabledImageResId;

        public ExchangeImagePair(Integer imageResId, Integer disabledImageResId) {
            this.imageResId = imageResId;
            this.disabledImageResId = disabledImageResId;
        }
    }

    /**
     * Maps the thirteen table-driven target views to their drawable pairs. Keys are the view
     * objects of the current rootView, so a recreated view needs a rebuilt map before the loop in
     * updateExchangeButtons can reach its images.
     */
    private Map<ImageView, ExchangeImagePair> exchangeImages = new HashMap<ImageView,ExchangeImagePair>();

    /**
     * Requests PointInfo asynchronously and routes both outcomes through runOnUi, since each one
     * hides progress and may touch views. A failure is logged with its reason phrase and only
     * hides progress, so the previously stored PointInfo and the buttons drawn from it remain as
     * they were.
     */
    private void loadPointInfo() {
        TlcApi.getPointInfo(new TlcApi.PointInfoCallback() {
            @Override
            public void onError(int statusCode, String reasonPhrase) {
                AppLog.logError(TAG, "getPointInfo failed reason:" + reasonPhrase);
                runOnUi(PointExchangeFragment.this::hideProgressOnError);
            }

            @Override
            public void onSuccess(PointInfo pointInfo) {
                runOnUi(() -> PointExchangeFragment.this.applyPointInfo(pointInfo));
            }
        });
    }

    private void hideProgressOnError() {
        hideProgress();
    }

    /**
     * Stores the new PointInfo before redrawing, because updateExchangeButtons reads it back from
     * AppDataManager instead of taking a parameter; swapping these two lines would draw from the
     * old value.
     */
    private void applyPointInfo(PointInfo pointInfo) {
        AppDataManager.getInstance().setPointInfo(pointInfo);
        hideProgress();
        updateExchangeButtons();
    }

    /**
     * Sends no request once the fragment is detached, yet still clears progress so the indicator
     * cannot stay visible.
     */
    private void refreshPointInfo() {
        if (!isAdded()) {
            hideProgress();
            return;
        }
        loadPointInfo();
    }

    public static PointExchangeFragment newInstance() {
        return new PointExchangeFragment();
    }

    /**
     * Redraws every target from the stored status and can be called again at any time, since each
     * call overwrites images and listeners rather than adding to them. The nine targets handled
     * one by one and the thirteen in exchangeImages follow one rule: for example, status 自動交換中
     * sets disabled, so all of them show their disabled drawable with no listener.
     */
    private void updateExchangeButtons()
    {
        // Both the stored PointInfo and its membersExchangeStatus are dereferenced without checks, so
        // both must be set before this runs.
        PointInfo pointInfo = AppDataManager.getInstance().getPointInfo();

        // Exchange targets are locked while exchange is impossible or an automatic exchange is running
        boolean disabled = pointInfo.membersExchangeStatus.equals("交換不可") || pointInfo.membersExchangeStatus.equals("自動交換中");
        View payButton = rootView.findViewById(R.id.payBtn);
        payButton.setOnClickListener(this);
        // The pay button always keeps this as its listener and is disabled only for 交換不可, so with
        // 自動交換中 it stays usable while all targets are locked.
        payButton.setEnabled(!pointInfo.membersExchangeStatus.equals("交換不可"));

        ImageView imageView = rootView.findViewById(R.id.exchange_waon);
        // Each block below pairs a disabled drawable with a null listener, so a locked target
        // neither looks active nor reaches onClick; the active branch restores both together.
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegewaonno);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegewaon);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_luluca);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegelulucano);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegeluluca);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_mi);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegemino);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegemi);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_dotmoney);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegedotmoneyno);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegedotmoney);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_honto);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegehontono);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegehonto);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_alls);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegeallsno);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegealls);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_tlc_selection);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegeselectionno);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegeselection);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_pay);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegeshiharaino);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegeshiharai);
            imageView.setOnClickListener(this);
        }

        imageView = rootView.findViewById(R.id.exchange_donate);
        if (disabled)
        {
            imageView.setImageResource(R.drawable.chanegebokinno);
            imageView.setOnClickListener(null);
        }
        else
        {
            imageView.setImageResource(R.drawable.chanegebokin);
            imageView.setOnClickListener(this);
        }

        // Cancelling is offered only when the status is none of the exchangeable or exchanging states
        imageView = rootView.findViewById(R.id.exchange_tlc_cancelauto);
        // Traced by status: 交換不可 locks the targets and activates cancel; 自動交換中 locks both; 交換中 and
        // 交換可能 leave the targets active and cancel inactive. Any other status value enables both
        // the targets and cancel.
        if (!pointInfo.membersExchangeStatus.equals("交換可能") && !pointInfo.membersExchangeStatus.equals("交換中") && !pointInfo.membersExchangeStatus.equals("自動交換中"))
        {
            imageView.setImageResource(R.drawable.changecancelac);
            imageView.setOnClickListener(this);
        }
        else
        {
            imageView.setImageResource(R.drawable.changecancelno);
            imageView.setOnClickListener(null);
        }

        // Applies the same condition as disabled to the table-driven targets, taking each drawable
        // from its pair; with an empty map the loop does nothing and only the directly handled
        // views are updated.
        for(Map.Entry<ImageView, ExchangeImagePair> entry : exchangeImages.entrySet()) {
            if (pointInfo.membersExchangeStatus.equals("交換不可") || pointInfo.membersExchangeStatus.equals("自動交換中"))
            {
                entry.getKey().setImageResource(entry.getValue().disabledImageResId);
                entry.getKey().setOnClickListener(null);
            }
            else
            {
                entry.getKey().setImageResource(entry.getValue().imageResId);
                entry.getKey().setOnClickListener(this);
            }
        }
    }

    /**
     * Needs rootView to exist, and because it ends by calling updateExchangeButtons, the stored
     * PointInfo and its status must already be set when the view is created, not only after a
     * refresh.
     */
    private void initExchangeImages() {
        // Entries of an earlier view are dropped first.
        exchangeImages.clear();
        ImageView imageView = rootView.findViewById(R.id.exchange_nanaco);
        // The view object itself is the key, so registering the same view twice would replace its
        // pair instead of adding a second entry.
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegenanaco, R.drawable.chanegenanacono));

        imageView = rootView.findViewById(R.id.exchange_tpoint);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegetpoint, R.drawable.chanegetpointno));

        imageView = rootView.findViewById(R.id.exchange_dpoint);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegedpoint, R.drawable.chanegedpointno));

        imageView = rootView.findViewById(R.id.exchange_wallet);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegeauwallet, R.drawable.chanegeauwalletno));

        imageView = rootView.findViewById(R.id.exchange_ana);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegeana, R.drawable.chanegeanano));

        imageView = rootView.findViewById(R.id.exchange_japan_airlines);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegejal, R.drawable.chanegejalno));

        imageView = rootView.findViewById(R.id.exchange_amazon);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegeamazon, R.drawable.chanegeamazonno));

        imageView = rootView.findViewById(R.id.exchange_ginkou_bank);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.chanegebank, R.drawable.chanegebankno));

        imageView = rootView.findViewById(R.id.exchange_paypay);
        // Each pair gives the active drawable first and the disabled one second, matching the
        // constructor's parameter order; swapping them would invert the look of the target.
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.exchange_paypay, R.drawable.exchange_paypay_disabled));

        imageView = rootView.findViewById(R.id.exchange_apple_gift);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.exchange_apple_gift_card, R.drawable.exchange_apple_gift_card_disabled));

        imageView = rootView.findViewById(R.id.exchange_r_point);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.exchange_r_point, R.drawable.exchange_r_point_disabled));

        imageView = rootView.findViewById(R.id.exchange_line_pay);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.exchange_line_pay, R.drawable.exchange_line_pay_disabled));

        imageView = rootView.findViewById(R.id.exchange_quopay);
        exchangeImages.put(imageView, new ExchangeImagePair(R.drawable.exchange_quopay, R.drawable.exchange_quopay_disabled));

        // Draws the targets once from the stored status right away, before any refresh from the
        // server arrives.
        updateExchangeButtons();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Runs first because rootView, read by initExchangeImages and returned below, is not
        // assigned anywhere in this class.
        super.onCreateView(inflater, container, savedInstanceState);

        notifyDismiss();
        notifyUpdate();
        setActivityTitle(R.string.fragment_point_exchange_title);

        // Each call replaces the entries with the views found in the current rootView.
        initExchangeImages();

        notifyDialogDismiss();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_point_exchange;
    }

    @Override
    protected String getTitle()
    {
        return "使う・交換する";
    }

    @Override
    protected void proceedWithoutLogin() {
        // Without network no token is requested and no refresh happens, so the screen keeps what
        // was drawn from the stored PointInfo at view creation.
        if (!checkNetwork()) {
            hideProgress();
            return;
        }
        // Point info is only refreshed through runWithToken. The offline path just clears
        // progress.
        runWithToken(this::refreshPointInfo);
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored entirely while the click guard is closed.
        if (!isClickAcceptable()) {
            return;
        }
        // The pay button is handled before the switch, so it opens payment directly and never
        // reaches the web page path.
        int viewId = view.getId();
        if (viewId == R.id.payBtn) {
            listener.openPayment();
            return;
        }

        // Both start empty, so an id with no case leaves url empty, which the check below reads as
        // no destination. The switch has 23 cases: the nine directly handled targets, the thirteen
        // table-driven ones and the cancel view.
        String url = "";
        String screenName = "";
        // Each case sets the page address and the screen name that become the WebViewFragment3
        // arguments; the screen name is passed unchanged, for example ポイント交換申込キャンセル for the cancel
        // view.
        switch (viewId) {
            case R.id.exchange_waon:
                url = "https://acme.example/exchange/waon/";
                screenName = "WAONポイントへ交換";
                break;
            case R.id.exchange_luluca:
                url = "https://acme.example/exchange/luluca/";
                screenName = "LuLuCaポイントへ交換";
                break;
            case R.id.exchange_mi:
                url = "https://acme.example/exchange/mi/";
                screenName = "エムアイポイントへ交換";
                break;
            case R.id.exchange_dotmoney:
                url = "https://acme.example/exchange/dotmoney";
                screenName = "ドットマネーへ交換";
                break;
            case R.id.exchange_honto:
                url = "https://acme.example/exchange/honto/";
                screenName = "hontoポイントへ交換";
                break;
            case R.id.exchange_alls:
                url = "https://acme.example/exchange/alls/";
                screenName = "ALL-Sポイントへ交換";
                break;
            case R.id.exchange_tlc_selection:
                url = "https://acme.example/acme_service/selection/index/index";
                screenName = "ACMEセレクションへ交換";
                break;
            case R.id.exchange_pay:
                url = "https://acme.example/exchange/pointpay/";
                screenName = "ACMEポイント支払を利用";
                break;
            case R.id.exchange_donate:
                url = "https://acme.example/acme_service/donation/index";
                screenName = "ACMEポイント募金";
                break;
            case R.id.exchange_paypay:
                url = "https://acme.example/exchange/dotmoney/paypay";
                screenName = "PayPayマネーライト";
                break;
            case R.id.exchange_line_pay:
                url = "https://acme.example/exchange/dotmoney/linepay";
                screenName = "LINE Pay";
                break;
            case R.id.exchange_r_point:
                url = "https://acme.example/exchange/dotmoney/rakutenpoint";
                screenName = "楽天ポイント";
                break;
            case R.id.exchange_nanaco:
                url = "https://acme.example/exchange/dotmoney/nanaco";
                screenName = "nanacoポイントへ交換";
                break;
            case R.id.exchange_tpoint:
                url = "https://acme.example/exchange/dotmoney/t-point";
                screenName = "Tポイントへ交換";
                break;
            case R.id.exchange_dpoint:
                url = "https://acme.example/exchange/dotmoney/dpoint";
                screenName = "dポイントへ交換";
                break;
            case R.id.exchange_wallet:
                url = "https://acme.example/exchange/dotmoney/walletpoint";
                screenName = "Pontaポイントへ交換";
                break;
            case R.id.exchange_ana:
                url = "https://acme.example/exchange/dotmoney/ana";
                screenName = "ANAマイレージクラブへ交換";
                break;
            case R.id.exchange_japan_airlines:
                url = "https://acme.example/exchange/dotmoney/jal";
                screenName = "JALマイレージバンクへ交換";
                break;
            case R.id.exchange_amazon:
                url = "https://acme.example/exchange/dotmoney/amazongift";
                screenName = "Amazonギフト券へ交換";
                break;
            case R.id.exchange_ginkou_bank:
                url = "https://acme.example/exchange/dotmoney/bank";
                screenName = "銀行振り込み";
                break;
            case R.id.exchange_apple_gift:
                url = "https://acme.example/exchange/dotmoney/applegift";
                screenName = "Apple Gift Card";
                break;
            case R.id.exchange_quopay:
                url = "https://acme.example/exchange/dotmoney/quocardpay";
                screenName = "QUOカードPay";
                break;
            case R.id.exchange_tlc_cancelauto:
                url = "https://acme.example/acme_service/exchange/cancel";
                screenName = "ポイント交換申込キャンセル";
                break;
        }

        // A web page opens only when a case matched and getFragmentManager() is non-null; otherwise
        // the click has no effect.
        if (!url.isEmpty() && getFragmentManager() != null) {
            // The web page replaces this fragment in the realtabcontent container. screenTop is
            // false, so when that page goes home it selects tab 2 and shows the point exchange
            // screen again instead of the top screen.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            WebViewFragment3 webViewFragment =
                    WebViewFragment3.newInstance(url, screenName, false);
            ft.replace(R.id.realtabcontent, webViewFragment);
            // commit only schedules the transaction, so the replacement takes effect after this
            // method returns.
            ft.commit();
        }
    }
}
