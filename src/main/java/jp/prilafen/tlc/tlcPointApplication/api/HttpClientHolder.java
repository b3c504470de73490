package jp.prilafen.tlc.tlcPointApplication.api;

import f.u;
import f.w;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * HTTP クライアント（{@link w}）をアプリ全体で1つだけ生成・共有するシングルトンクラス。
 * <p>
 * 生成時にタイムアウト設定やインターセプタの適用を行います。
 */
public class HttpClientHolder {

    /**
     * Created on the first getClient call and never replaced afterwards.
     */
    private static HttpClientHolder instance;
    private w client;

    /**
     * プライベートコンストラクタ。
     * HTTP クライアントの初期設定を行います。
     *
     * @param interceptors HTTP通信に適用するインターセプタリスト
     */
    private HttpClientHolder(ArrayList<u> interceptors) {
        // タイムアウト（秒）を設定
        w.b_2 builder = new w.b_2()
                .c(20, TimeUnit.SECONDS)
                .d(15, TimeUnit.SECONDS)
                .e(15, TimeUnit.SECONDS);

        // 指定されたインターセプタをクライアントに適用
        if (interceptors != null && !interceptors.isEmpty()) {
            // A null or empty list leaves the builder with only the timeouts.
            for (u interceptor : interceptors) {
                builder.a(interceptor);
            }
        }

        // Built once, so later changes to the interceptors have no effect on it.
        this.client = builder.b();
    }

    /**
     * このクラスのインスタンスを取得します。
     * 必要に応じて初期化を行いますが、基本的には {@link #getClient()} 経由で使用します。
     */
    private static HttpClientHolder getInstance() {
        // Always passes null, so no interceptors are added on this path.
        if (null == instance) {
            instance = new HttpClientHolder(null);
        }
        return instance;
    }

    /**
     * 共有の HTTP クライアントを取得します。
     *
     * @return 設定済みの {@link w}
     */
    public static w getClient() {
        return getInstance().client;
    }

}
