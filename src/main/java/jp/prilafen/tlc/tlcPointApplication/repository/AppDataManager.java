/*
 * Holds the app-wide in-memory member card, point info, login checkpoint, version info and browser
 * URL rules in one instance, built once when the class is first used. The member card and point
 * info are loaded from storage at start. Their setters copy the argument, save the copy and then
 * notify an update listener if one is set. The other setters only replace the reference and leave
 * saving to callers such as AppPreferences. Single-slot listeners carry push-setting changes and
 * point-info updates.
 */
package jp.prilafen.tlc.tlcPointApplication.repository;

import jp.prilafen.tlc.tlcPointApplication.model.AppVersionInfo;
import jp.prilafen.tlc.tlcPointApplication.model.LoginHistoryInfo;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;

/**
 * アプリ全体で共有するデータを保持するシングルトンクラス。
 */
public class AppDataManager {

    /**
     * Created when the class is first used. The constructor then loads the member card and the
     * point info from storage.
     */
    private static AppDataManager instance = new AppDataManager();

    AppDataManager() {
        memberCard = new MemberCard();
        memberCard.loadFromPreferences();
        pointInfo = new PointInfo();
        pointInfo.loadFromPreferences();
        sessionCheckPoint = new LoginHistoryInfo();
        versionInfo = new AppVersionInfo();
        browserUrls = new ScreenUrlRules();
    }

    public static AppDataManager getInstance() {
        return instance;
    }

    private MemberCard memberCard;
    private PointInfo pointInfo;
    private LoginHistoryInfo sessionCheckPoint;
    private AppVersionInfo versionInfo;
    private ScreenUrlRules browserUrls;

    public final AppVersionInfo getVersionInfo() { return this.versionInfo; }
    public final LoginHistoryInfo getSessionCheckPoint() { return this.sessionCheckPoint; }
    public final PointInfo getPointInfo() { return this.pointInfo; }
    public final ScreenUrlRules getBrowserUrls() { return this.browserUrls; }
    public final MemberCard getMemberCard() { return this.memberCard; }

    /**
     * False both when no checkpoint object exists and when it holds no login dates, so an empty
     * LoginHistoryInfo counts as no checkpoint.
     */
    public boolean hasSessionCheckPoint() {
        return ((sessionCheckPoint != null) && (sessionCheckPoint.getLoginDateCount() > 0));
    }

    public void setVersionInfo(final AppVersionInfo info) { this.versionInfo = info; }

    public void setSessionCheckPoint(final LoginHistoryInfo checkPoint) {
        // Builds a new LoginHistoryInfo from the argument. Nothing is persisted here, unlike in
        // setPointInfo.
        this.sessionCheckPoint = new LoginHistoryInfo(checkPoint);
    }
    /**
     * Keeps a copy rather than the caller's object, saves it, and only then notifies the listener,
     * so a listener that reads getPointInfo sees the saved value.
     */
    public void setPointInfo(final PointInfo st) {
        this.pointInfo = new PointInfo(st);
        this.pointInfo.saveToPreferences();

        if (this.infoListener != null) {
            this.infoListener.onUpdated();
        }
    }
    /**
     * Stores the reference without copying or saving; AppPreferences.saveBrowserInAppUrls calls
     * this first and then saves the stored object.
     */
    public void setBrowserUrls(final ScreenUrlRules urls) {
        this.browserUrls = urls;
    }

    public void setMemberCard(final MemberCard settings) {
        this.memberCard = new MemberCard(settings);
        this.memberCard.savePreferences();

        if (this.memberCardListener != null) {
            this.memberCardListener.onUpdated();
        }
    }

    /**
     * Clears stored data for the member card, point info and checkpoint but keeps the same
     * in-memory objects, and leaves version info and browser URLs as they are.
     */
    public void reset() {
        memberCard.clearPreferences();
        pointInfo.clearPreferences();
        sessionCheckPoint.clearPreferences();
    }

    /** push通知設定変更通知をうけとるリスナ. */
    private SettingListener pushSettingListener = null;
    /**
     * One listener slot: a new listener replaces the previous one, and passing null stops
     * notifications.
     */
    public void setSettingListener(final SettingListener lnr) {
        pushSettingListener = lnr;
    }
    public void notifySettingListener(final boolean enabled) {
        if (pushSettingListener != null) {
            pushSettingListener.onSettingChanged(enabled);
        }
    }

    private UpdateListener infoListener = null;
    public void setUpdateListener(final UpdateListener lnr) {
        this.infoListener = lnr;
    }
    private UpdateListener memberCardListener = null;

    public interface SettingListener {
        void onSettingChanged(final boolean enabled);
    }

    public interface UpdateListener {
        void onUpdated();
    }
}
