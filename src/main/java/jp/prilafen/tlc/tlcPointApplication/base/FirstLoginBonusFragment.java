/*
 * Plays an eight-frame bonus animation once, then lets a tap close the screen. onCreateView posts
 * frameRunnable, which shows frameIds[frameIndex], advances the index and reposts itself every
 * frameDelayMs. After the last frame it attaches clickListener to the image, so taps made before
 * the animation ends do nothing.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.prilafen.tlc.tlcPointApplication.R;

public class FirstLoginBonusFragment extends ScreenFragment {

    private ImageView imageView;
    private int frameDelayMs = 66; //フレームの表示時間(ms)
    private int frameIndex = 0; //現在表示しているフレーム
    private Handler frameHandler = new Handler();
    private int[] frameIds = {
            R.drawable.first_time_login_bonus_1,
            R.drawable.first_time_login_bonus_2,
            R.drawable.first_time_login_bonus_3,
            R.drawable.first_time_login_bonus_4,
            R.drawable.first_time_login_bonus_5,
            R.drawable.first_time_login_bonus_6,
            R.drawable.first_time_login_bonus_7,
            R.drawable.first_time_login_bonus_8
    };
    /**
     * frameIndex is incremented after the read, so the check below stops once it reaches 8; with
     * 66 ms per step, the last frame appears 7 × 66 = 462 ms after the first.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {

            imageView
                    .setImageResource(frameIds[frameIndex++]);

            if (frameIndex < frameIds.length) {
                frameHandler.postDelayed(frameRunnable, frameDelayMs);
            } else {
                imageView.setOnClickListener(clickListener);
            }
        }
    };

    public static FirstLoginBonusFragment newInstance() {
        return new FirstLoginBonusFragment();
    }


    @Override
    protected String getTitle() {
        return "M_015_02";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_first_login_bonus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // imageView must be set before the post below, because frameRunnable uses it on its first
        // run.
        imageView = rootView.findViewById(R.id.image);

        frameHandler.post(frameRunnable);

        return rootView;

    }

    @Override
    protected void trackScreenView(String screenName) {
        //no title
    }

    @Override
    public void onBackPressed(int code) {
        closeScreen();
    }

    private void onImageClick(View v) {
        // Reuses onBackPressed to close the screen; the code 0 is not used there.
        onBackPressed(0);
    }

    /**
     * Read by frameRunnable only after the last frame, long after construction, so declaring it
     * after frameRunnable does not matter.
     */
    private View.OnClickListener clickListener = this::onImageClick;
}
