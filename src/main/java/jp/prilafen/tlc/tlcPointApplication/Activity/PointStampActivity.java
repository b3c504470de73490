/*
 * Full-screen host for the login bonus screens. On a fresh launch it reads the animation flag from
 * the start intent and the login day count from the session check point. It then shows either the
 * first-login fragment or the bonus sheet. Both values are saved and restored across recreation,
 * and the hosted fragments read and clear them through the ScreenController methods.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.base.AuthenticatedFragment;
import jp.prilafen.tlc.tlcPointApplication.base.FirstLoginBonusFragment;
import jp.prilafen.tlc.tlcPointApplication.base.LoginBonusSheetFragment;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;

public class PointStampActivity extends BaseActivity implements ScreenController {
    private static final String TAG = PointStampActivity.class.getSimpleName();

    private boolean needAnimation;
    private int loginDays;

    /**
     * needShow becomes the animation flag that onCreate reads.
     */
    public static void start(Activity activity, boolean needShow) {
        Intent intent = new Intent(activity, PointStampActivity.class);
        intent.putExtra("PARAM_IS_NEED_ANIMATION", needShow);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, which Android requires.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_point_stamp);

        // On recreation the fragment manager restores the fragment that was shown, so only the two
        // fields are reloaded, and they come from the saved bundle rather than the session.
        if (savedInstanceState == null) {
            needAnimation = getIntent().getBooleanExtra("PARAM_IS_NEED_ANIMATION", false);
            loginDays = AppDataManager.getInstance().getSessionCheckPoint().getLoginDateCount();
            // The first-login fragment needs both a first login and a requested animation. For
            // example, a first login started with needShow false gets the bonus sheet.
            if (AppDataManager.getInstance().getSessionCheckPoint().isFirstLogin() && needAnimation) {
                showFirstLoginBonus();
            } else {
                showBonusSheet();
            }
        } else {
            needAnimation = savedInstanceState.getBoolean("PARAM_IS_NEED_ANIMATION");
            loginDays = savedInstanceState.getInt("PARAM_LOGIN_DAYS");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PARAM_IS_NEED_ANIMATION", needAnimation);
        outState.putInt("PARAM_LOGIN_DAYS", loginDays);
    }

    public void showFirstLoginBonus() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, FirstLoginBonusFragment.newInstance());
        transaction.commit();
    }

    @Override
    public void showBonusSheet() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, LoginBonusSheetFragment.newInstance());
        transaction.commit();
    }

    @Override
    public boolean isAnimationNeeded() {
        // Reports needAnimation, which markAnimationShown clears.
        return needAnimation;
    }

    @Override
    public int getLoginDays() {
        return loginDays;
    }

    @Override
    public void markAnimationShown() {
        needAnimation = false;
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(TAG, "onBackPressed");
        AuthenticatedFragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.onBackPressed(-1);
        }
    }
}
