/*
 * Keeps the access token with an absolute expiry time in memory and the refresh token in
 * SharedPreferences under PREF_KEY_REFRESH_TOKEN. saveTokens sets all three values, isTokenExpired
 * decides whether the access token can still be used and empties it once expired, and clear wipes
 * everything. Every public method except getInstance is synchronized on the single eagerly built
 * instance, so token reads and writes do not interleave. Reading or saving an empty token still
 * returns or stores it, but also sends tracking events to FirebaseTracker and GaTracker.
 */
package jp.prilafen.tlc.tlcPointApplication.repository;

import android.content.SharedPreferences;

import java.util.Date;

import jp.prilafen.tlc.tlcPointApplication.model.AccessToken;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.FirebaseTracker;
import jp.prilafen.tlc.tlcPointApplication.util.GaTracker;

/**
 * 認証トークンのライフサイクル（保存・取得・有効期限管理・クリア）を一元管理するクラス。
 * <p>
 * シングルトンパターンで実装されており、アプリケーション全体でトークン状態を同期させます。
 * </p>
 */
public class TokenManager {
    private static final String TAG = "c";
    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static TokenManager instance = new TokenManager();

    private String accessToken = "";
    /**
     * Absolute time in epoch milliseconds after which the access token counts as expired; 0 means
     * none set.
     */
    private long accessTokenExpiry = 0L;

    private TokenManager() {}

    /**
     * TokenManagerのインスタンスを取得します。
     */
    public static TokenManager getInstance() {
        return instance;
    }

    /**
     * 保存済みのリフレッシュトークンを取得する（内部用）。
     * synchronized により読み取りと書き込みのアトミック性を保証します。
     */
    private synchronized String getStoredRefreshToken() {
        // Returns "" when no refresh token has been saved, which getRefreshToken and
        // hasRefreshToken treat as none.
        return AppPreferences.getPreferences().getString("PREF_KEY_REFRESH_TOKEN", "");
    }

    /**
     * アクセストークンを取得する。
     * @return アクセストークン。未保持の場合は空文字列。
     */
    public synchronized String getAccessToken() {
        // Callers should check isTokenExpired first, because an expired check empties the token
        // and this method then reports misuse.
        AppLog.logDebug(TAG, "getAccessToken()");
        // 未取得状態でのトークン取得は異常系のため、ログ収集・通知
        if (accessToken == null || accessToken.isEmpty()) {
            final Date nowDate = new Date();
            FirebaseTracker.trackScreen("*invalid_access_token use!! " +
                    "accessToken is empty or null [" + nowDate.toString() + "]", null);
            GaTracker.trackScreen("*invalid_access_token use!! " +
                    "accessToken is empty or null [" + nowDate.toString() + "]");
        }
        // The expiry time is not checked here; a stale token is returned as long as isTokenExpired
        // has not been called.
        return accessToken;
    }

    /**
     * リフレッシュトークンを取得する。
     * @return リフレッシュトークン。未保持の場合は空文字列。
     */
    public synchronized String getRefreshToken() {
        final String token = getStoredRefreshToken();
        // 未取得状態でのトークン取得は異常系のため、ログ収集・通知
        if (token.isEmpty()) {
            final Date nowDate = new Date();
            FirebaseTracker.trackScreen("*invalid_refresh_token use!! " +
                    "refreshToken is empty [" + nowDate.toString() + "]", null);
            GaTracker.trackScreen("*invalid_refresh_token use!! " +
                    "refreshToken is empty [" + nowDate.toString() + "]");
        }
        return token;
    }

    /**
     * アクセストークンが期限切れかを判定する。
     * <p>
     * 有効期限（expiresIn）より1分早く期限切れと判定するように、
     * 保存時に -60秒 補正をかけています。
     * </p>
     * @return 期限切れの場合は {@code true}、有効な場合は {@code false}。
     */
    public synchronized boolean isTokenExpired() {
        // 未取得は期限切れ扱い
        if (accessToken == null || accessToken.isEmpty()) {
            AppLog.logDebug(TAG, "isTokenExpired() return true (AccessToken is Empty)");
            return true;
        }
        // With <=, a token whose expiry equals the current millisecond is already expired.
        final boolean tokenExpired = accessTokenExpiry <= System.currentTimeMillis();
        if (tokenExpired) {
            AppLog.logDebug(TAG, "isTokenExpired() return true (AccessToken Expired)");
            // Side effect: the token is cleared, so a later getAccessToken returns "" and sends
            // the tracking events.
            accessToken = "";
        }
        return tokenExpired;
    }

    /**
     * すべてのトークンと有効期限をクリアする（ログアウト時など）。
     */
    public synchronized void clear() {
        // In-memory values are reset at once; the removal is applied in the background, but
        // SharedPreferences updates its in-memory map right away, so hasRefreshToken returns false
        // straight after.
        accessToken = "";
        accessTokenExpiry = 0L;

        final SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.remove("PREF_KEY_REFRESH_TOKEN");
        editor.apply();
    }

    /**
     * リフレッシュトークンを含むトークンレスポンスを保存する。
     * <p>
     * アクセストークン本体はメモリ上にのみ保持し、ディスクには保存しません。
     * 有効期限はミリ秒に変換し、安全性のために60秒のバッファを持たせます。
     * </p>
     * @param tokens 取得した {@link AccessToken}。
     */
    public synchronized void saveTokens(AccessToken tokens) {
        // A null argument is ignored and leaves the current tokens in place.
        if (null != tokens) {
            // 未取得状態でのトークン保存は異常系のため、ログ収集・通知
            if (null == tokens.accessToken || tokens.accessToken.isEmpty()) {
                final Date nowDate = new Date();
                FirebaseTracker.trackScreen("*invalid_access_token detected!! " +
                        "accessToken is empty or null [" + nowDate.toString() + "]", null);
                GaTracker.trackScreen("*invalid_access_token detected!! " +
                        "accessToken is empty or null [" + nowDate.toString() + "]");
            }
            if (null == tokens.refreshToken || tokens.refreshToken.isEmpty()) {
                final Date nowDate = new Date();
                FirebaseTracker.trackScreen("*invalid_refresh_token detected!! " +
                        "refreshToken is empty or null [" + nowDate.toString() + "]", null);
                GaTracker.trackScreen("*invalid_refresh_token detected!! " +
                        "refreshToken is empty or null [" + nowDate.toString() + "]");
            }

            // 有効期限(秒)から60秒(1分)のバッファを引いてミリ秒に変換し、早めに期限切れとみなす
            long expiry = (tokens.expiresIn - 60L) * 1000L;
            // Example: expiresIn 3600 gives 3,540,000 ms from now; expiresIn 30 gives (30 - 60) *
            // 1000 = -30,000, clamped to 0, so the expiry is the current time and isTokenExpired
            // reports true straight away.
            if (expiry < 0) expiry = 0;

            // 現在時刻に有効期間を加算して絶対的な有効期限を設定
            expiry += System.currentTimeMillis();

            // メモリ上のフィールドを更新
            accessToken = tokens.accessToken;
            // Empty or null tokens are still stored; the checks above only send tracking events.
            accessTokenExpiry = expiry;

            // リフレッシュトークンのみ永続化
            final SharedPreferences.Editor editor = AppPreferences.getEditor();
            editor.putString("PREF_KEY_REFRESH_TOKEN", tokens.refreshToken);
            editor.apply();
        }
    }

    /**
     * 有効なリフレッシュトークンが保持されているか判定する。
     * @return 保持されている場合は {@code true}。
     */
    public synchronized boolean hasRefreshToken() {
        // Only checks that some text is stored, not whether the server still accepts it.
        return !getStoredRefreshToken().isEmpty();
    }
}
