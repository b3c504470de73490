/*
 * Builds the drawer's slide menu: each menu row gets this fragment as its click listener, and the
 * menu shows the user's name, the point-exchange state, the point balance and an
 * unread-information mark. The four display values are pushed in from outside through the setters
 * and kept in fields. They are saved to the instance state and replayed in onCreateView when the
 * view is recreated. A click first passes the base class's click guard, then opens a page in
 * WebViewActivity, calls a base-class or activity method, or shows a confirmation dialog, and the
 * drawer is closed afterwards. Which member-only rows are shown depends on the member card held by
 * AppDataManager.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TutorialActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.common.WebHosts;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;

public class MenuFragment extends AuthenticatedFragment2 implements DrawerLayout.DrawerListener, View.OnClickListener {

    /**
     * Tag for the debug log calls in onSaveInstanceState and onBackPressed.
     */
    private static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Bundle keys for the four values written in onSaveInstanceState and read back at the end of
     * onCreateView; each key pairs with one value field below.
     */
    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_POINT_STATE = "KEY_POINT_STATE";
    private static final String KEY_POINT_VALUE = "KEY_POINT_VALUE";
    private static final String KEY_IS_UNREAD_MARK = "KEY_IS_UNREAD_MARK";

    private ScrollView scrollView;
    private TextView usernameText;
    /**
     * Each value field keeps the last value given to its setter so it can be saved; the matching
     * TextView only displays it.
     */
    private String userName;
    private TextView pointStateText;
    private String pointState;
    private TextView pointValueText;
    /**
     * Raw balance; the grouped text shown on screen is built in setPointValue.
     */
    private long pointValue;
    private TextView unreadMarkView;
    private boolean unreadMark;

    /**
     * Asks for confirmation first. Yes opens the store page, and No does nothing.
     * closeDrawer runs before the dialog, so it happens whatever the answer.
     */
    private void rateApp() {
        closeDrawer();
        if(getActivity()!=null) {
            ErrorDialogs.showConfirm009(getActivity(), new ErrorDialogs.ConfirmListener() {
                @Override
                public void onYes() {
                    MenuFragment.this.openStorePage();
                }

                @Override
                public void onNo() {
                }
            });
        }
    }

    /**
     * Same shape as rateApp: the drawer is closed first, then a confirmation is shown, and only
     * Yes acts.
     */
    private void logout() {
        closeDrawer();
        if(getActivity()!=null) {
            ErrorDialogs.showConfirm010(getActivity(), new ErrorDialogs.ConfirmListener() {
                @Override
                public void onYes() {
                    // The activity is fetched again inside onYes because the fragment may have
                    // been detached while the dialog was open; when it is null, no navigation
                    // happens.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        MenuFragment.this.startLoginAndFinish(activity);
                    }
                }

                @Override
                public void onNo() {
                }
            });
        }

    }

    private void updatePointStateText() {
        // The state string follows the fixed label as given, with no mapping of its values.
        pointStateText.setText("ポイント交換：" + pointState);
    }

    private void updatePointValueText(String pointText) {
        pointValueText.setText(pointText);
    }

    private void updateUserNameText(SpannableString content) {
        usernameText.setText(content);
    }

    @Override
    protected String getTitle() {
        return "スライドメニュー";
    }

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Each time the drawer finishes opening, the list jumps back to its first row, wherever it
        // was scrolled when last closed.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    protected void proceedWithoutLogin() {

    }

    @Override
    protected void trackScreenView(String screenName) {

    }

    @Override
    protected boolean shouldSkipStartup() {
        // Always answers true to the base class's startup check.
        return true;
    }

    @Override
    protected void showLoginError() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before super.onCreateView, so this fragment is handed to the base class before its
        // view exists.
        registerMenuFragment(this);

        // Every lookup below goes through rootView, which this class never assigns, and all of
        // them come after this call.
        super.onCreateView(inflater, container, savedInstanceState);

        scrollView = rootView.findViewById(R.id.menu_scroll_view);

        // ユーザー名
        usernameText = rootView.findViewById(R.id.menu_username);

        // ポイント交換状況
        pointStateText = rootView.findViewById(R.id.menu_pointstate);

        // TLCポイント
        rootView.findViewById(R.id.menu_tlc_point_area).setOnClickListener(this);
        pointValueText = rootView.findViewById(R.id.menu_tlc_point_value);

        // インフォメーション
        rootView.findViewById(R.id.menu_item_info).setOnClickListener(this);
        unreadMarkView = rootView.findViewById(R.id.menu_info_unread_mark);
        // Hides the mark until a value is set or restored; unreadMarkView must already be found,
        // so this line has to stay below the lookup.
        setUnreadMark(false);
        // アプリ操作ガイド
        rootView.findViewById(R.id.menu_item_about_operation).setOnClickListener(this);
        // プッシュ設定
        rootView.findViewById(R.id.menu_item_push_setting).setOnClickListener(this);
        // アプリ評価
        rootView.findViewById(R.id.menu_item_app_evaluation).setOnClickListener(this);
        // 参加しているキャンペーン
        rootView.findViewById(R.id.menu_item_campaign_history).setOnClickListener(this);
        // 請求明細
        rootView.findViewById(R.id.menu_item_billing_statement).setOnClickListener(this);
        // 会員情報
        TextView memberInfoView = rootView.findViewById(R.id.menu_item_member_info);
        // Members never see the member-info row; only non-members get a listener on it.
        if (AppDataManager.getInstance().getMemberCard().isMember()) {
            memberInfoView.setVisibility(View.GONE);
        } else {
            memberInfoView.setOnClickListener(this);
        }
        // 家族ID追加・変更・削除
        rootView.findViewById(R.id.menu_item_change_member_info).setOnClickListener(this);

        // マイページ
        TextView myPageView = rootView.findViewById(R.id.menu_item_my_page);
        // For members, the my-page row stays visible but is grayed and has its listener cleared,
        // so onClick never receives this id from them.
        if (AppDataManager.getInstance().getMemberCard().isMember()) {
            myPageView.setTextColor(getResources().getColor(R.color.colorTlcGray));
            myPageView.setOnClickListener(null);
        } else {
            myPageView.setOnClickListener(this);
        }
        // メール配信設定
        TextView mailDeliveryView = rootView.findViewById(R.id.menu_item_mail_delivery);
        // The reverse of the rows above: the mail-delivery row is shown and clickable only for
        // members.
        if (!AppDataManager.getInstance().getMemberCard().isMember()) {
            mailDeliveryView.setVisibility(View.GONE);
        } else {
            mailDeliveryView.setOnClickListener(this);
        }
        // ご利用ガイド
        rootView.findViewById(R.id.menu_item_user_guide).setOnClickListener(this);
        // FAQ・お問い合わせ
        rootView.findViewById(R.id.menu_item_contact_us).setOnClickListener(this);
        // 退会
        rootView.findViewById(R.id.menu_item_withdraw).setOnClickListener(this);
        // 利用規約
        rootView.findViewById(R.id.menu_item_terms_of_service).setOnClickListener(this);
        // プライバシーポリシー
        rootView.findViewById(R.id.menu_item_privacy_policy).setOnClickListener(this);
        // ライセンス
        rootView.findViewById(R.id.menu_item_license_info).setOnClickListener(this);

        // ログアウト
        rootView.findViewById(R.id.menu_item_logout).setOnClickListener(this);

        // ポイント獲得履歴
        rootView.findViewById(R.id.menu_item_point_history).setOnClickListener(this);

        // Restored only when the view is recreated. getString falls back to "" when no name was
        // saved or a null was stored, which keeps setUserName from getting null here; a missing
        // balance reads as 0 and a missing mark as false.
        if (savedInstanceState != null) {
            setUserName(savedInstanceState.getString(KEY_USER_NAME, ""));
            setPointState(savedInstanceState.getString(KEY_POINT_STATE));
            setPointValue(savedInstanceState.getLong(KEY_POINT_VALUE));
            setUnreadMark(savedInstanceState.getBoolean(KEY_IS_UNREAD_MARK, false));
        }

        return rootView;

    }

    // ポイント交換状況をセット
    public void setPointState(String pointState) {
        // The field is set before the text update, so a save that happens first still holds the
        // new value.
        this.pointState = pointState;
        runOnUi(()-> {
                    updatePointStateText();
        });
    }

    // ポイント数をセット
    public void setPointValue(long pointValue) {
        // Grouped digits with a minimum width of three, in the default locale: 12345 gives
        // "12,345" and 5 gives "  5", padded with two spaces.
        final String pointText = String.format("%,3d", pointValue);
        this.pointValue = pointValue;
        runOnUi(()-> {
            updatePointValueText(pointText);
        });
    }

    // インフォメーションの未読状態をセット
    public void setUnreadMark(boolean unreadMark) {
        // INVISIBLE rather than GONE keeps the mark's space, so the row does not shift. Unlike the
        // other setters, this one touches the view directly and not through runOnUi.
        this.unreadMark = unreadMark;
        if (unreadMark) {
            this.unreadMarkView.setVisibility(View.VISIBLE);
        } else {
            this.unreadMarkView.setVisibility(View.INVISIBLE);
        }
    }

    // ユーザの名前をセット
    public void setUserName(String userName) {
        this.userName = userName;

        // The honorific suffix is appended to the name, but the 1.3x span covers only the name:
        // for "ABC" the span runs from 0 to 3 and the suffix keeps its normal size.
        SpannableString content = new SpannableString( this.userName + "様" );
        content.setSpan(new RelativeSizeSpan( 1.3f ), 0, userName.length(),0 );

        runOnUi(()-> {
            updateUserNameText(content);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logDebug(TAG, "onSaveInstanceState()");
        // Written under the same keys that onCreateView reads when savedInstanceState is non-null.
        outState.putString(KEY_USER_NAME, userName);
        outState.putString(KEY_POINT_STATE, pointState);
        outState.putLong(KEY_POINT_VALUE, pointValue);
        outState.putBoolean(KEY_IS_UNREAD_MARK, unreadMark);
    }

    @Override
    public void onBackPressed(int code) {
        // Back presses are only logged; the menu itself does nothing with them.
        AppLog.logDebug(TAG, "onBackPressed");
    }

    @Override
    public void onClick(View v) {
        // While the click guard is closed, clicks are ignored and closeDrawer is not called.
        if (!isClickAcceptable()) {
            return;
        }
        // Most rows open a web page in WebViewActivity with a title; the remaining rows go to
        // base-class methods, an activity, or a dialog.
        switch (v.getId()) {
            case R.id.menu_tlc_point_area: {
                Context context = v.getContext();
                String url = "https://service.example/member_service/point/info/";
                WebHosts.normalize(url);
                String title = "ポイントご利用状況";
                // Every web row passes the same 111, true, true, -1 after the title, except the
                // privacy-policy row.
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_info: {
                showInformationList();
            }
            break;
            case R.id.menu_item_about_operation: {
                if(getActivity()!=null) {
                    TutorialActivity.start(getActivity());
                }
            }
            break;
            case R.id.menu_item_push_setting: {
                showPushSetting();
            }
            break;
            case R.id.menu_item_app_evaluation: {
                rateApp();
            }
            break;
            case R.id.menu_item_campaign_history: {
                Context context = v.getContext();
                String url = "https://service.example/member_service/content/history/";
                WebHosts.normalize(url);
                String title = "貯める・イベント参加状況";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_billing_statement: {
                Context context = v.getContext();
                String url = "https://service.example/member_service/billing/details/";
                WebHosts.normalize(url);
                String title = "ご請求明細";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_member_info: {
                Context context = v.getContext();
                String url = "https://service.example/member_service/user/info";
                WebHosts.normalize(url);
                String title = "会員情報";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_change_member_info: {
                Context context = v.getContext();
                String url = "https://service.example/member_service/family/setting/";
                WebHosts.normalize(url);
                String title = "家族ID追加・変更・削除";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_my_page: {
                // My page opens only when the host is MainActivity; any other host just gets the
                // drawer closed below.
                Activity mayActivity = getActivity();
                if (mayActivity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) mayActivity;
                    mainActivity.openMyPage();
                }
            }
            break;
            case R.id.menu_item_mail_delivery: {
                Context context = v.getContext();
                String url = "https://service.example/point/maildeliverysetting/";
                WebHosts.normalize(url);
                String title = "メール配信設定";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_user_guide: {
                Context context = v.getContext();
                String url = "https://service.example/guide";
                WebHosts.normalize(url);
                String title = "ご利用ガイド";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_contact_us: {
                Context context = v.getContext();
                String url = "https://faq.example/app/web/Search.aspx";
                WebHosts.normalize(url);
                String title = "FAQ・お問い合わせ";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_withdraw: {
                Context context = v.getContext();
                String url = "https://service.example/member_service/user/taikai/";
                WebHosts.normalize(url);
                String title = "退会";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_terms_of_service: {
                Context context = v.getContext();
                String url = "https://service.example/agreement";
                WebHosts.normalize(url);
                String title = "規約・約款";
                WebViewActivity.start(context, url, title, 111, true, true, -1);
            }
            break;
            case R.id.menu_item_privacy_policy: {
                Context context = v.getContext();
                String url = "https://www.corp.example/privacy.html";
                WebHosts.normalize(url);
                String title = "プライバシーポリシー";
                // The only web row that passes false as the sixth argument.
                WebViewActivity.start(context, url, title, 111, true, false, -1);
            }
            break;
            case R.id.menu_item_license_info: {
                showLicenses();
            }
            break;
            case R.id.menu_item_logout: {
                // rateApp and logout close the drawer themselves; closeDrawer below then runs a
                // second time.
                logout();
            }
            break;
            case R.id.menu_item_point_history: {
                showPointHistory();
            }
            break;
            default:
                break;
        }
        // Runs for every accepted click, unknown ids included through default, after the target
        // screen or dialog has been started.
        closeDrawer();
    }

}
