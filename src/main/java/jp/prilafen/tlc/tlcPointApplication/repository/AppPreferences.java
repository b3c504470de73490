/*
 * Reads and writes the app's settings and flags as static calls over one private SharedPreferences
 * file, looked up again from App.getAppContext() on every call. Plain values use fixed keys and
 * return a default when a key is absent. Most writes use apply, so they reach disk in the
 * background, while the clear methods in SessionCheckPointStore use commit. Two date checks
 * compare today's yyyyMMdd string with the currentDate of the browser URL rules or version info
 * cached in AppDataManager to decide whether that copy is reused. SessionCheckPointStore saves the
 * login checkpoint as Gson JSON alongside one stamp flag per checkpoint.
 */
package jp.prilafen.tlc.tlcPointApplication.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.prilafen.tlc.tlcPointApplication.App;
import jp.prilafen.tlc.tlcPointApplication.model.AppVersionInfo;
import jp.prilafen.tlc.tlcPointApplication.model.LocalTopics;
import jp.prilafen.tlc.tlcPointApplication.model.LoginHistoryInfo;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;
import jp.prilafen.tlc.tlcPointApplication.util.DateUtil;

public class AppPreferences {

    private static final TimeZone TIME_ZONE_JAPAN = TimeZone.getTimeZone("Japan");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);

    static {
        Calendar.getInstance(TIME_ZONE_JAPAN, Locale.JAPAN);
        DATE_FORMAT.setTimeZone(TIME_ZONE_JAPAN);
    }

    public static boolean isCameraPermissionRequested() {
        return getPreferences().getBoolean("PREF_KEY_REQUEST_CAMERA_PERMISSION", false);
    }

    public static boolean isLocationPermissionRequested() {
        return getPreferences().getBoolean("PREF_KEY_REQUEST_LOCATION_PERMISSION", false);
    }

    /**
     * Defaults to true, so the terms are shown until setShowTermOfService(false) has been stored.
     */
    public static boolean shouldShowTermOfService() {
        return getPreferences().getBoolean("PREF_KEY_SHOW_TERM_OF_SERVICE", true);
    }

    /**
     * Notifications count as enabled until a false value is saved.
     */
    public static boolean isPushNotificationEnabled() {
        return getPreferences().getBoolean("PREF_KEY_PUSH_NOTIFICATION_SETTING", true);
    }

    public static LocalTopics getNotificationGroupList() {
        // With nothing stored, the text "[]" is handed to LocalTopics.parse.
        final String strData = getPreferences().getString("PREF_KEY_NOTIFICATION_GROUP_LIST", "[]");
        return LocalTopics.parse(strData);
    }

    public static String getLastLoggedInUser() {
        return getPreferences().getString("PREF_KEY_LAST_LOGGED_IN_USER", "");
    }

    public static String getBillingUpdateDate() {
        return getPreferences().getString("PREF_KEY_BILLING_UPDATE_DATE", "");
    }

    public static String getFcmToken() {
        return getPreferences().getString("PREF_KEY_FCM_TOKEN", "");
    }

    public static int getAppVersionCode() {
        // -1 is returned when no version code has been saved yet.
        return getPreferences().getInt("PREF_KEY_APP_VERSION_CODE", -1);
    }


    public static boolean shouldShowIntro() {
        return getPreferences().getBoolean("PREF_KEY_SHOW_INTRO", false);
    }

    /**
     * Sets the shared copy first, then saves the object read back from AppDataManager; a null urls
     * makes the second step fail.
     */
    public static void saveBrowserInAppUrls(final ScreenUrlRules urls) {
        AppDataManager.getInstance().setBrowserUrls(urls);
        AppDataManager.getInstance().getBrowserUrls().saveToPreferences();
    }

    public static void saveAppVersionInfo(final AppVersionInfo info) {
        AppDataManager.getInstance().setVersionInfo(info);
        AppDataManager.getInstance().getVersionInfo().saveToPreferences();
    }

    /**
     * True means the cached rules can be reused: today equals rules.currentDate, or today is not
     * after it. False when there is no cached object, when today is later than currentDate (for
     * example one day past it), or when either string fails to parse, in which case the exception
     * is recorded first.
     */
    public static boolean isBrowserUrlUpdateNeeded() {

        final ScreenUrlRules rules = AppDataManager.getInstance().getBrowserUrls();
        if (null == rules) return false;

        final String today = DateUtil.todayAsYyyyMMdd();
        if (today.equals(rules.currentDate)) return true;

        // Both strings are parsed by this one formatter, so the result depends only on the day
        // order of the two yyyyMMdd values.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        boolean isBeforeUpdateDate = false;
        try {
            isBeforeUpdateDate = (sdf.parse(today)).after((sdf.parse(rules.currentDate)));
        } catch (ParseException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return (!isBeforeUpdateDate);
    }

    /**
     * Same rule as isBrowserUrlUpdateNeeded, applied to versionInfo.currentDate: true means the
     * cached info is reused.
     */
    public static boolean isBillingUpdateNeeded() {

        final AppVersionInfo versionInfo = AppDataManager.getInstance().getVersionInfo();
        if (null == versionInfo) return false;

        final String today = DateUtil.todayAsYyyyMMdd();
        if (today.equals(versionInfo.currentDate)) return true;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        boolean isBeforeUpdateDate = false;
        try {
            isBeforeUpdateDate = (sdf.parse(today)).after((sdf.parse(versionInfo.currentDate)));
        } catch (ParseException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return (!isBeforeUpdateDate);
    }

    /**
     * Each call looks the file up again; App.getAppContext() must already return a context before
     * any method here runs.
     */
    public static SharedPreferences getPreferences() {
        return App.getAppContext().getSharedPreferences("PREF_TLC_POINT_APP", Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor each time; its changes take effect only when that same editor is
     * applied or committed.
     */
    public static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Only ever sets the flag to true; no method here turns it back off.
     */
    public static void setCameraPermissionRequested() {
        getPreferences().edit().putBoolean("PREF_KEY_REQUEST_CAMERA_PERMISSION", true).apply();
    }

    public static void setLocationPermissionRequested() {
        getPreferences().edit().putBoolean("PREF_KEY_REQUEST_LOCATION_PERMISSION", true).apply();
    }

    public static void setShowTermOfService(boolean enabled) {
        getPreferences().edit().putBoolean("PREF_KEY_SHOW_TERM_OF_SERVICE", enabled).apply();
    }

    public static void setPushNotificationEnabled(boolean enabled) {

        SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.putBoolean("PREF_KEY_PUSH_NOTIFICATION_SETTING", enabled);
        editor.apply();
    }

    /**
     * Stores groups.toString(), which must be text LocalTopics.parse can read back; a null groups
     * throws before anything is written.
     */
    public static void setNotificationGroupList(LocalTopics groups) {
        final String strData = groups.toString();
        SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.putString("PREF_KEY_NOTIFICATION_GROUP_LIST", strData);
        editor.apply();
    }

    public static void setLastLoggedInUser(String uid) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putString("PREF_KEY_LAST_LOGGED_IN_USER", uid);
        editor.apply();
    }


    public static void setBillingUpdateDate(String updateDate) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putString("PREF_KEY_BILLING_UPDATE_DATE", updateDate);
        editor.apply();
    }

    public static void setFcmToken(String token) {
        SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.putString("PREF_KEY_FCM_TOKEN", token);
        editor.apply();
    }

    public static void setAppVersionCode(int code) {
        SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.putInt("PREF_KEY_APP_VERSION_CODE", code);
        editor.apply();
    }


    public static void setShowIntro(boolean enabled) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putBoolean("PREF_KEY_SHOW_INTRO", enabled);
        editor.apply();
    }

    public static class SessionCheckPointStore {

        /**
         * Kept only in memory, so it starts as false in each new process and is reset whenever a
         * checkpoint is saved or cleared.
         */
        private static boolean checkPointShown = false;

        /** 初回起動時ログインチェックチェックポイント情報の取得. */
        public static LoginHistoryInfo getSessionCheckPoint() {
            // Returns null when no checkpoint JSON is stored; otherwise Gson rebuilds a
            // LoginHistoryInfo from the text written by saveSessionCheckPoint.
            final String strData = getPreferences().getString("SessionCheckPoint_Data", null);
            if (strData != null) {
                return new Gson().fromJson(strData, LoginHistoryInfo.class);
            }
            return null;
        }

        /** 初回起動時ログインチェックチェックポイントをすでに表示済みか否かを返す.
         * @return すでに表示済み → true */
        public static boolean isCheckPointShown() { return checkPointShown; }

        /**
         *  初回起動時ログインチェックチェックポイントの表示状態を変更する.
         */
        public static void setCheckPointShown(boolean isShown) { checkPointShown = isShown; }

        /**
         * 保存中のチェックポイントについてポイントスタンプを表示済みか.
         */
        public static boolean hasShownPointStamp() {

            final LoginHistoryInfo latest = getSessionCheckPoint();
            if (latest == null) return false;

            // The key is the prefix, "_", then the first entry as text, so each checkpoint has its
            // own flag. loginDates must not be empty here.
            final String strHashKey = "SessionCheckPoint_ShowPointStamp" + "_" + latest.loginDates.get(0);
            return getPreferences().getBoolean(strHashKey, false);
        }

        /** チェックポイントに保持する日付は今日のものか? */
        public static boolean isSessionToday() {

            // Reads the text of the first login date saved by saveSessionCheckPoint and is true
            // only when it matches today's yyyyMMdd string exactly; nothing saved means false.
            final String strToday = getPreferences().getString("SessionCheckPoint", null);
            if (null == strToday) return false;

            final String today = DateUtil.todayAsYyyyMMdd();

            return today.equals(strToday);
        }

        /**
         * 当日ログインフラグ関連.
         * @param latest 当日ログイン情報
         */
        public static void saveSessionCheckPoint(final LoginHistoryInfo latest) {

            // Resets the shown flag so the new checkpoint can be shown again. latest.loginDates
            // must not be empty, and the two keys are written through separate editors, so each
            // apply is its own write.
            checkPointShown = false;
            getPreferences().edit().putString("SessionCheckPoint", String.valueOf(latest.loginDates.get(0))).apply();

            final String strData = new Gson().toJson(latest);
            // The stamp flag for this first entry is left as is, so saving a checkpoint whose
            // first entry was already stamped keeps hasShownPointStamp true.
            getPreferences().edit().putString("SessionCheckPoint_Data", strData).apply();
        }

        /** 当日ログイン情報をチェック済みマークして保存. */
        public static void markPointStampShown() {

            // Does nothing when no checkpoint is stored; otherwise sets the flag under the same
            // key hasShownPointStamp reads.
            final LoginHistoryInfo latest = getSessionCheckPoint();
            if (latest == null) return;

            final String strHashKey = "SessionCheckPoint_ShowPointStamp" + "_" + latest.loginDates.get(0);
            getPreferences().edit().putBoolean(strHashKey, true).apply();
        }

        public static void clearBillingUpdateDate() {
            SharedPreferences.Editor editor = AppPreferences.getEditor();
            editor.remove("PREF_KEY_BILLING_UPDATE_DATE");
            editor.commit();    // 永続化
        }

        public static void clearSessionCheckPoints() {
            SharedPreferences.Editor editor = AppPreferences.getEditor();
            // Scans every stored key so every stamp flag is removed, whatever first entry each was
            // made for; the removals are queued on one editor and written together by commit.
            Map<String, ?> allEntries = AppPreferences.getPreferences().getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getKey().startsWith("SessionCheckPoint_ShowPointStamp")) {
                    editor.remove(entry.getKey());
                }
            }
            editor.remove("SessionCheckPoint");
            editor.remove("SessionCheckPoint_Data");
            // commit writes synchronously, so the keys are gone from storage before
            // checkPointShown is reset.
            editor.commit();

            checkPointShown = false;
        }
    }
}
