/*
 * Runs the login web page in a WebView and watches each page start for a uuid query parameter.
 * When one appears, it exchanges it for an access token and member card through
 * TlcApi.loginWithUuid. On success it stores the tokens and card and clears per-member data if a
 * different member has logged in. It then moves on to the terms of service, the tutorial or the
 * main screen. On failure it closes the activity. The API callback goes through runOnUi before it
 * touches views, and navigation also goes through runWhenActive.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.prilafen.tlc.tlcPointApplication.Activity.BaseActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TermOfServiceActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TutorialActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.dialog.WebLoginDialogFragment;
import jp.prilafen.tlc.tlcPointApplication.model.AccessToken;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.WebViewHelper;

public class LoginVerifyFragment extends WebViewFragment2 implements WebViewHelper.WebViewCallback  {

    /**
     * Puts everything into the argument bundle under fixed keys, so the instance can be rebuilt
     * from its arguments.
     */
    public static LoginVerifyFragment newInstance(String url, String defaultScreenName, String configScreenName, boolean autoLogin) {

        Bundle args = new Bundle();
        args.putString("extra_url", url);
        args.putString("extra_screen_name", defaultScreenName);
        args.putString("extra_screen_name_config", configScreenName);
        args.putBoolean("extra_auto_login", autoLogin);

        LoginVerifyFragment instance = new LoginVerifyFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Order matters: terms of service come first while they are pending, and only after that
     * tutorial or main. Every branch finishes the current activity.
     */
    private void navigateAfterLogin() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 利用規約 → チュートリアル/メイン
        if (AppPreferences.shouldShowTermOfService()) {
            TermOfServiceActivity.start(activity, null);
            activity.finish();
            return;
        }

        launchMainOrTutorial(activity);
    }

    /**
     * Chooses the tutorial until it has been shown, otherwise main, and finishes the caller in
     * both cases.
     */
    public static void launchMainOrTutorial(Activity activity) {
        if (!TutorialActivity.isTutorialShown()) {
            // 未消化 → チュートリアル
            TutorialActivity.start(activity, true);
        } else {
            // 消化済み → メイン
            MainActivity.start(activity);
        }
        activity.finish();
    }

    /**
     * The progress indicator shown here is hidden on both the success path and the failure path.
     */
    private void verifyUuid(String uuid) {
        showProgress();

        TlcApi.AuthCallback callback = new TlcApi.AuthCallback() {

            // Saves tokens, resets checkpoint data when the member changes, stores the card, then
            // lets onLoginCompleted run before navigation. Any exception is recorded to
            // Crashlytics and not rethrown.
            private void onLoginSucceeded(AccessToken accessToken, MemberCard memberCard) {
                try {
                    Log.d("LoginVerifyWebView", "accessTokenInfo received");
                    Log.d("LoginVerifyWebView", "userInfo = " + memberCard.membersId);

                    // 端末アクセストークン情報の保存
                    TokenManager.getInstance().saveTokens(accessToken);

                    // Compares against the card already saved in preferences. TextUtils.equals is
                    // null-safe, so two null IDs count as the same member and nothing is cleared.
                    MemberCard existedMemberCard = new MemberCard();
                    existedMemberCard.loadFromPreferences();
                    if (!TextUtils.equals(memberCard.membersId, existedMemberCard.membersId)) {
                        AppPreferences.SessionCheckPointStore.clearSessionCheckPoints();
                    }

                    // 前回のログインユーザーを取得
                    String lastLoggedInUser = AppPreferences.getLastLoggedInUser();
                    // A separate check against the last-logged-in-user setting. It updates that
                    // setting and clears the billing update date only when the ID differs.
                    if (!TextUtils.equals(memberCard.membersId, lastLoggedInUser)) {
                        // 前回のログインユーザーが異なる場合は、最終課金更新日をクリア
                        AppPreferences.setLastLoggedInUser(memberCard.membersId);
                        AppPreferences.SessionCheckPointStore.clearBillingUpdateDate();
                    }

                    // 会員情報の保存
                    AppDataManager.getInstance().setMemberCard(memberCard);

                    hideProgress();

                    onLoginCompleted(memberCard);

                    runWhenActive(() -> proceedAfterLogin());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Any failure ends the login screen; getActivity() may be null here, and the resulting
            // exception is recorded rather than thrown.
            private void closeOnFailure(){
                try {
                    hideProgress();

                    getActivity().finish();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            private void proceedAfterLogin() {
                navigateAfterLogin();
            }

            @Override
            public void onSuccess(AccessToken accessToken, MemberCard memberCard) {
                // Moves onto the UI thread, since onLoginSucceeded changes views and preferences.
                runOnUi(() -> onLoginSucceeded(accessToken, memberCard));

            }

            @Override
            public void onError(int code, String message) {
                Log.d("LoginVerifyWebView", "onError");

                Activity activity = getActivity();
                String msg = "get activity = ";
                if(activity != null){
                    msg += activity;
                }else{
                    msg += "null";
                }
                Log.d("LoginVerifyWebView", msg);

                // エラーの場合は、終了
                runOnUi(() -> closeOnFailure());
            }
        };

        // サーバにアクセストークンを問い合わせ
        TlcApi.loginWithUuid(uuid, callback);
    }

    @Override
    protected void reloadOrGoHome() {
        // When the WebView has no history to go back to, it asks for confirmation before closing;
        // choosing no leaves the page open.
        if (!webViewController.goBack()) {//戻るが出来なかった場合の処理
            //ダイアログを出して、画面を閉じる
            if (getActivity() != null) {
                ErrorDialogs.showConfirm019(getActivity(), new ErrorDialogs.ConfirmListener() {
                    @Override
                    public void onYes() {
                        getActivity().finish();
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast needs the host to be a WebViewActivity, since its progress bar and back button
        // are used here and in onPageLoaded.
        WebViewActivity activity = (WebViewActivity)getActivity();
        if(activity != null){
            webViewController.setProgressBar(activity.getProgressBar());
        }

        webViewController.setCallback(this);

    }

    @Override
    public boolean onLoadError(WebView view, int errorCode, String description, String failingUrl) {
        return false;
    }

    @Override
    public boolean onUrlIntercepted(WebView view, String url) {
        return false;
    }

    @Override
    public void
    onPageUrl(String url) {
        //nothing to do
    }

    @Override
    public void onPageLoaded(WebView view, String url, boolean isError) {
        //hide back button on the login page
        WebViewActivity activity = (WebViewActivity) getActivity();
        if(activity != null){
            // The back button is hidden only when the loaded URL exactly equals the login page
            // address; every other page shows it.
            activity.setBackButtonVisible(!url.equals("https://member.example/service/user/login/"));
        }
    }

    @Override
    public void onPageStart(WebView view, String url, Bitmap favicon) {

        Log.d("LoginVerifyWebView", "url = " + url);
        // The contains check is a cheap pre-filter. The real value comes from the parsed query
        // parameter, and a missing or empty one starts no request.
        if(url.contains("uuid")){
            String uuid = Uri.parse(url).getQueryParameter("uuid");

            if(!TextUtils.isEmpty(uuid)){

                Log.d("LoginVerifyWebView", "uuid = " + uuid);

                this.verifyUuid(uuid);
            }
        }
    }

    @Override
    public void onAuthRequest(WebView view, String host, String realm) {
        WebLoginDialogFragment.show(this, "dialog_authentication_tag", host);
    }

    @Override
    public void showMaintenanceDialog(BaseActivity baseActivity) {
        //nothing to do
    }

    @Override
    public void onExitUrl(WebView view, String url) {
        //nothing to do
    }

    @Override
    public void onShareLink(String share) {
        //nothing to do
    }

    /**
     * These hooks are left empty because the outcome of this screen comes only from the verifyUuid
     * callback.
     */
    @Override
    protected void runStartupChecks() {
        // do nothing
    }

    @Override
    protected void returnToHome() {
        // do nothing
    }

    @Override
    protected void proceedWithoutLogin() {
        // do nothing
    }

    @Override
    protected void showLoginError() {
        // do nothing
    }
}
