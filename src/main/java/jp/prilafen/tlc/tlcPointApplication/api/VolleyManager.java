package jp.prilafen.tlc.tlcPointApplication.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Volley を使用したネットワーク通信用のリクエストキューを管理するクラス。
 * <p>
 * このクラスはシングルトンパターンで実装されており、アプリケーション全体で
 * 単一のリクエストキュー（{@link RequestQueue}）インスタンスを共有します。
 * コンテキストリークを防ぐために ApplicationContext を使用します。
 */
public class VolleyManager {

    /** シングルトンインスタンス */
    private static VolleyManager instance;
    /** リクエストキュー */
    private RequestQueue requestQueue;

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
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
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
     * @return {@link RequestQueue}
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
