/*
 * Shows the member card key as a QR code and lets a tap on the code area toggle the screen to full
 * brightness. onCreateView starts the screen showing only a "making" message and sizes the code to
 * half the display width. proceedWithoutLogin builds the bitmap in the background once and caches
 * it, and showQrCode then swaps in the image and guide text. Brightness is kept in a pair of
 * fields, the raised flag and the saved original, and onDestroy restores it so the window does not
 * stay at full brightness after the screen is gone.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.util.QrCodeGenerator;

/**
 * QRコード生成画面作成クラス
 */
public class QrCodeFragment extends AuthenticatedFragment2
{
    private ImageView qrImageView;
    private TextView qrMakingText;
    private TextView qrGuideText;
    private View qrArea;
    /**
     * Kept once generated so that later calls to proceedWithoutLogin show it again without
     * rebuilding it.
     */
    private Bitmap qrBitmap;
    /**
     * Side length in pixels of the square bitmap; it stays 0 when there was no activity to
     * measure.
     */
    private int qrSize;
    private String qrContent = "";
    /**
     * True while the window is at full brightness; it guards raiseBrightness and restoreBrightness
     * so each does its work only once per toggle.
     */
    private boolean brightnessRaised = false;
    /**
     * Window brightness saved before raising it, written back on restore.
     */
    private float originalBrightness = 0;

    /**
     * インスタンス生成
     */
    public static QrCodeFragment newInstance()
    {
        return new QrCodeFragment();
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

        // スクリーンレイアウト設定
        setupLayout();
        setTitleRes(R.string.fragment_qrcode_title);

        qrArea = rootView.findViewById(R.id.QRCode_area);
        qrArea.setClickable(true);
        qrArea.setOnClickListener(clickListener);

        qrImageView = rootView.findViewById(R.id.QRCode);
        // The image and guide stay hidden and the making message shows until showQrCode swaps
        // them.
        qrImageView.setVisibility( View.INVISIBLE);

        // QRコード作成中のテキスト
        qrMakingText = rootView.findViewById(R.id.QRCode_making);
        qrMakingText.setVisibility( View.VISIBLE);

        qrGuideText = rootView.findViewById(R.id.QRCode_guide_message);
        qrGuideText.setVisibility( View.INVISIBLE);

        qrContent = AppDataManager.getInstance().getMemberCard().getCardKey();

        if (getActivity() != null)
        {
            Display disp = getActivity().getWindowManager().getDefaultDisplay();
            Point point = new Point();
            disp.getSize(point);
            // Example: a display 1080 px wide gives a 540 × 540 px code.
            qrSize = point.x / 2;
        }

        finishView();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * レイアウトID取得
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_qrcode;
    }

    /**
     * 終了時に画面の明るさを復元
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Restores brightness if the screen was still raised when the fragment ends; it does
        // nothing when it was not raised or the activity is gone.
        restoreBrightness();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * クリック（タッチ）イベントコールバック
     */
    private View.OnClickListener clickListener = view -> {
        onQrAreaClick(view);
    };

    @Override
    protected void proceedWithoutLogin(){
        // An already generated bitmap is reused and shown, so returning to this screen does not
        // rebuild it.
        if(qrBitmap != null){
            showQrCode();
            return;
        }
        runInBackground(()->generateQrCode());
    }

    /**
     * タイトル取得
     */
    @Override
    protected String getTitle()
    {
        return "QRコード";
    }

    /**
     * QRコード生成
     */
    private void generateQrCode()
    {
        // QRコード生成
        qrBitmap = QrCodeGenerator.generateQrCode(qrContent, qrSize, qrSize);
        // The bitmap is built off the UI thread, and the view update is deferred until the
        // fragment is active.
        runWhenActive(() -> showQrCode());
    }

    /**
     * QRコード表示
     */
    private void showQrCode()
    {
        qrImageView.setImageBitmap( qrBitmap);
        qrMakingText.setVisibility( View.INVISIBLE);

        qrImageView.setVisibility( View.VISIBLE);
        qrGuideText.setVisibility( View.VISIBLE);

        // Also ends the progress indicator that covers the generation.
        hideProgress();
    }

    /**
     * QRエリアのクリック処理
     */
    private void onQrAreaClick(View view)
    {
        // 連打の抑止中は処理しない
        if (!isClickAcceptable())
            return;

        // 押下ごとに交互にtoggle
        if (!brightnessRaised)
            raiseBrightness();
        else
            restoreBrightness();
    }

    /**
     * 画面明るさ変更
     */
    private void raiseBrightness()
    {
        final Activity context = getActivity();
        if (context == null)
            return;

        // Without this guard a second call would save 1.0 as the original brightness and the
        // restore would then keep the screen bright.
        if (brightnessRaised)
            return;
        brightnessRaised = true;

        WindowManager.LayoutParams param = context.getWindow().getAttributes();

        // 明るさ(現在の値を保持）
        originalBrightness = param.screenBrightness;

        // 明るさ変更
        param.screenBrightness = 1.0f;  // 255 / 255
        context.getWindow().setAttributes(param);
    }

    /**
     * 画面明るさ復元
     */
    private void restoreBrightness()
    {
        final Activity context = getActivity();
        if (context == null)
            return;

        if (!brightnessRaised)
            return;
        // The flag is cleared before the window is updated, so a later tap raises the brightness
        // again.
        brightnessRaised = false;

        WindowManager.LayoutParams param = context.getWindow().getAttributes();

        // 明るさ復元
        param.screenBrightness = originalBrightness;
        context.getWindow().setAttributes(param);
    }

}
