/*
 * Lets the member turn push notifications on or off with one switch that starts from the stored
 * preference. A toggle is applied only when the fragment has an activity, the network is reachable
 * and notifications are allowed for the app; otherwise the switch is turned back and nothing is
 * saved. Turning it on registers the member card's device info, turning it off unsubscribes every
 * SNS topic, and either way a toast follows and the new value is saved to AppPreferences.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.NotificationHelper;
import jp.prilafen.tlc.tlcPointApplication.util.SnsTopicManager;

/**
 * PUSH通知設定画面作成クラス
 */
public class PushSettingFragment extends AuthenticatedFragment2
{
    private final static String TAG = PushSettingFragment.class.getSimpleName();
    private Switch pushSwitch;
    private boolean pushEnabled;

    /**
     * インスタンス生成
     */
    public static PushSettingFragment newInstance() {
        return new PushSettingFragment();
    }

    /**
     * 設定部分変更コールバック
     */
    private Switch.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> {
        onPushSettingChanged(buttonView, isChecked);
    };

    /**
     * ボタン押下時処理
     */
    private void onPushSettingChanged(CompoundButton buttonView, boolean isChecked)
    {
        AppLog.logDebug(TAG,"push setting changed (" + isChecked + ")");
        final Activity activity = getActivity();
        if (activity == null)
            return;

        // 通信できない場合はそのまま不発状態
        if (!checkNetwork()) {
            pushSwitch.setChecked(!isChecked);
            return;
        }

        // アプリ全体の通知設定が有効になっているか？
        if (!NotificationHelper.isNotificationEnabled(activity)) {
            // PUSH通知が無効になっている場合は有効化不可
            pushSwitch.setChecked(!isChecked);
            ErrorDialogs.showError011(getActivity(), () -> {
                return;
            });
            return;
        }

        // 変更された値で更新
        if (isChecked) {
            registerDeviceInfo(AppDataManager.getInstance().getMemberCard());
            ErrorDialogs.showToast(getActivity(), R.string.toast_push_setting_on);
        } else {
            AppLog.logDebug(TAG,"Call unsubscribeTopics() from Switch.OnCheckedChangeListener");
            SnsTopicManager.unsubscribeAllTopics();
            ErrorDialogs.showToast(getActivity(), R.string.toast_push_setting_off);
        }

        // Reached only after the change went through, so the early returns leave the stored value
        // as it was.
        AppPreferences.setPushNotificationEnabled(isChecked);
    }

    /**
     * 生成ビュー
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        prepareView();

        setupToolbar();
        setTitleRes(R.string.fragment_push_setting_title);

        // ビュー初期化
        pushSwitch = rootView.findViewById(R.id.push_setting_switch);
        pushEnabled = AppPreferences.isPushNotificationEnabled();

        // The stored state is applied before the listener is attached, so opening the screen
        // triggers no registration or unsubscribe.
        pushSwitch.setChecked(pushEnabled);
        pushSwitch.setOnCheckedChangeListener(switchListener);

        finishView();

        return rootView;
    }

    /**
     * レイアウトID取得
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_push_setting;
    }

    /**
     * 画面タイトル取得
     */
    @Override
    protected String getTitle() {
        return "PUSH通知設定";
    }
}
