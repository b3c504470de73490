package jp.prilafen.tlc.tlcPointApplication.api;

import android.content.Context;

import com.android.volley.j;
import com.android.volley.p.p;

/**
 * Volley を使用したネットワーク通信用のリクエストキューを管理するクラス。
 * <p>
 * このクラスはシングルトンパターンで実装されており、アプリケーション全体で
 * 単一のリクエストキュー（{@link j}）インスタンスを共有します。
 * コンテキストリークを防ぐために ApplicationContext を使用します。
 */
public class VolleyManager {

    /** シングルトンインスタンス */
    private static VolleyManager instance;
    /** リクエストキュー */
    private j requestQueue;

    /**
     * プライベートコンストラクタ。
     * リクエストキューを初期化します。
     *
     * @param context コンテキスト
     */
    private VolleyManager(Context context) {
        // RequestQueue は Application Context を使うことでメモリリークを防ぐ
        if (requestQueue == null) {
            // Only the first caller's context reaches this line; the queue is created once.
            requestQueue = p.a(context.getApplicationContext());
        }
    }

    /**
     * シングルトンインスタンスを取得します。
     *
     * @param context コンテキスト
     * @return VolleyManagerの唯一のインスタンス
     */
    public static synchronized VolleyManager getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    /**
     * リクエストキューを取得します。
     *
     * @return {@link j}
     */
    public j getRequestQueue() {
        return requestQueue;
    }
}
