/*
 * Splash screen that waits 2000 ms after view creation and then routes the user. With no refresh
 * token it opens the login web page, passing on a uuid if one was given. Otherwise it shows the
 * terms of service when needed, or else the tutorial or the main screen, and then finishes the
 * activity. The check is run through runWhenActive rather than straight from the timer.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.prilafen.tlc.tlcPointApplication.Activity.BaseActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TermOfServiceActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TutorialActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.ScreenType;
import jp.prilafen.tlc.tlcPointApplication.common.WebHosts;

public class SplashFragment extends AuthenticatedFragment {

    @Override
    public void showMaintenanceDialog(BaseActivity baseActivity) {
    }

    /**
     * The uuid, when present, is stored under "PARAM_KEY_UUID" and later added to the login URL.
     */
    public static SplashFragment newInstance(String uuid) {
        SplashFragment fragment = new SplashFragment();
        // With a null uuid no arguments are set at all.
        if(uuid != null) {
            Bundle arguments = new Bundle();
            arguments.putString("PARAM_KEY_UUID", uuid);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_splash;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The 2000 ms timer starts here, before the superclass builds the view.
        Handler handler = new Handler();
        handler.postDelayed(this::scheduleNavigation, 2000);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected String getTitle() {
        return "スプラッシュ";
    }

    private void checkLoginAndNavigate() {
        Activity activity = this.getActivity();
        TokenManager manager = TokenManager.getInstance();
        if(!manager.hasRefreshToken()){
            Context context = this.getContext();
            WebHosts.normalize("https://points.example/service/user/login/");
            WebHosts.normalize("https://points.example/service/user/login/");
            // A link's uuid, kept in the arguments, goes along, so the login page signs that member in.
            String loginUrl = "https://points.example/service/user/login/";
            Bundle arguments = getArguments();
            // Arguments exist only when newInstance got a non-null uuid. A uuid of "abc" gives
            // ".../user/login/?uuid=abc", and appendQueryParameter encodes the value.
            if (arguments != null) {
                loginUrl = Uri.parse(loginUrl).buildUpon()
                        .appendQueryParameter("uuid", arguments.getString("PARAM_KEY_UUID")).build().toString();
            }
            // The plain login URL is passed alongside loginUrl, so the second argument never
            // carries the uuid.
            WebViewActivity.startReplacing(context,
                    loginUrl, "https://points.example/service/user/login/"
                    , 0, false, false,
                    ScreenType.VERIFY_FRAGMENT);
        } else {
            // Only the logged-in branch checks for a detached fragment; the login branch goes
            // ahead with whatever context it has.
            if(activity == null) return;
            if (AppPreferences.shouldShowTermOfService()) {
                // The splash activity's own intent is handed on before the activity finishes.
                TermOfServiceActivity.start(activity, activity.getIntent());
                activity.finish();
            } else{
                startNextScreen(activity);
            }
        }

    }

    private void scheduleNavigation() {
        runWhenActive(this::checkLoginAndNavigate);
    }

    /**
     * Chooses the tutorial until it has been shown once, and the main screen after that. The given
     * activity is finished in both cases, so back does not return to it.
     */
    public static void startNextScreen(Activity activity) {
        if (!TutorialActivity.isTutorialShown()) {
            TutorialActivity.start(activity, true);
        } else {
            MainActivity.start(activity);
        }
        activity.finish();
    }

}
