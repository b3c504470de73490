/*
 * Builds one OkHttpClient on first use and hands it out through getClient, so every caller shares
 * the same settings: 20 seconds to connect and 15 seconds each to read and write. getInstance is
 * synchronized, so concurrent first calls still build only one client.
 */
package jp.prilafen.tlc.tlcPointApplication.api;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * HTTP クライアント（{@link OkHttpClient}）をアプリ全体で1つだけ生成・共有するシングルトンクラス。
 * <p>
 * 生成時にタイムアウト設定やインターセプタの適用を行います。
 */
public class HttpClientHolder {

    private static HttpClientHolder instance;
    private OkHttpClient client;

    /**
     * プライベートコンストラクタ。
     * HTTP クライアントの初期設定を行います。
     *
     * @param interceptors HTTP通信に適用するインターセプタリスト
     */
    private HttpClientHolder(ArrayList<Interceptor> interceptors) {
        // タイムアウト（秒）を設定
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);

        // 指定されたインターセプタをクライアントに適用
        if (interceptors != null && !interceptors.isEmpty()) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }

        this.client = builder.build();
    }

    /**
     * このクラスのインスタンスを取得します。
     * 必要に応じて初期化を行いますが、基本的には {@link #getClient()} 経由で使用します。
     */
    private static synchronized HttpClientHolder getInstance() {
        if (null == instance) {
            // Passes null, so the constructor skips its interceptor loop and the shared client has
            // no interceptors.
            instance = new HttpClientHolder(null);
        }
        return instance;
    }

    /**
     * 共有の HTTP クライアントを取得します。
     *
     * @return 設定済みの {@link OkHttpClient}
     */
    public static OkHttpClient getClient() {
        // Each call returns the same client object, built on the first call.
        return getInstance().client;
    }

}
