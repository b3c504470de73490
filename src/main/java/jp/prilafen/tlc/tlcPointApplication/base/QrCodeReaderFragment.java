/*
 * Camera QR scanner screen. While the fragment is resumed and camera permission is held, the ZXing
 * view runs with this fragment as its result handler. It is stopped on pause. Each decoded text is
 * added to an exchange-input URL and opened through the host listener. Back posts message 1, which
 * onMessage answers by hiding progress.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.zxing.Result;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.util.FragmentNavigator;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeReaderFragment extends AuthenticatedFragment2 implements ZXingScannerView.ResultHandler {

    private static final String TAG = QrCodeReaderFragment.class.getSimpleName();
    /**
     * Assigned in onViewCreated. onResume and onPause use it without a null check, so they rely on
     * the view having been created first.
     */
    private ZXingScannerView scannerView;

    /**
     * このクラスの新しいインスタンスを返します。
     *
     * @return このクラスの新しいインスタンス。
     */
    public static QrCodeReaderFragment newInstance() {
        return new QrCodeReaderFragment();
    }

    @Override
    public void onBackPressed(int code) {
        // Back, whatever its code, posts message 1; onMessage hides the
        // progress indicator for any message.
        this.sendMessage(1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_qr_code_reader;
    }

    @Override
    protected String getTitle() {
        return "TLC Pay　QRコード読み込み（カメラ）";
    }

    @Override
    public void onMessage(Message message) {
        // listener is the host callback inherited from the superclass.
        listener.hideProgress();
    }


    /**
     * @param view     作成されたビュー。
     * @param savedInstanceState このフラグメントが以前の保存状態から再構築されるときに、前に保存された状態を含みます。 それ以外の場合は null 。
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scannerView = view.findViewById(R.id.scanView);
        notifyClose();
        notifyDismiss();
        notifyComplete();
        notifyOpen();
        setLogo(R.drawable.loginlogo);
    }


    /**
     * QRコードを読み込みのコールバック関数
     * @param aResult Result オブジェクト
     */
    @Override
    public void handleResult(Result aResult) {
        String tlcNumber = aResult.getText();
        //　デバッグログ出力
        Log.d(TAG, "data = " + tlcNumber);
        // The decoded text is appended as is. A scan of "12345" opens ".../exchange/input/12345".
        String url = "https://points.example/service/pay/exchange/input/" + tlcNumber;
        listener.openUrl(url, "TLC Pay トップ");
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without camera permission no result handler is set and the camera never starts, so
        // nothing is scanned. onPause still calls stopCamera.
        if (FragmentNavigator.hasPermission(this.getContext(), Manifest.permission.CAMERA)) {
            // 読み取り完了時に呼ばれるコールバック関数を設定
            scannerView.setResultHandler(this);

            // Upper-casing makes the check match "Huawei" or "huawei" as well.
            String deviceName = Build.MANUFACTURER.toUpperCase();
            if (deviceName.equals("HUAWEI")) {
                // A looser aspect tolerance of 0.5 applies to that manufacturer only; other
                // devices keep the scanner's default.
                scannerView.setAspectTolerance(0.5f);
            }

            // QRコードスキャンビュー表示開始
            scannerView.startCamera();

            // オートフォーカス開始
            scannerView.setAutoFocus(true);
        }
    }

}
