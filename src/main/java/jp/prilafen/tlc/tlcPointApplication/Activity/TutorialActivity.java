/*
 * Full-screen, swipeable tutorial of eight images with a radio-button page indicator, left and
 * right arrows, and one button. The button reads skip on every page but the last and close on the
 * last page. Page changes from swiping or from the arrows go through the ViewPager listener, which
 * keeps the indicator and the button label in step. Opening the screen records in preferences that
 * the tutorial was shown. Leaving through the button or the back key finishes the activity, and
 * first starts MainActivity when the start intent asked for that.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TutorialActivity.class.getSimpleName();
    private ViewPager viewPager;
    private RadioGroup indicatorGroup;
    private TutorialPagerAdapter pagerAdapter;
    private Button skipButton;
    private ImageView leftCursor, rightCursor;

    /**
     * Creates a new ImageView for each page and removes it when the pager drops the page. The view
     * itself is the page key, so isViewFromObject is plain equality.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        /**
         * Page images in display order. The array length sets the page count, and so the number of
         * indicator dots.
         */
        private int[] drawables;

        public TutorialPagerAdapter() {
            drawables = new int[] {
                    R.drawable.tutorial01, R.drawable.tutorial02, R.drawable.tutorial03, R.drawable.tutorial04,
                    R.drawable.tutorial05, R.drawable.tutorial06, R.drawable.tutorial07, R.drawable.tutorial08
            };
        }

        @Override
        public int getCount() {
            return drawables.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setImageResource(drawables[position]);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {}

    }

    private void finishActivity() {
        AppLog.logDebug(TAG, "finishActivity()");


        // Set by start(parent, finishToMain); when the extra is missing, the activity just closes.
        boolean startMain = getIntent().getBooleanExtra("EXECPARAM_START_MAINACTIVITY", false);

        AppLog.logDebug(TAG, "hogehoge param:" + (startMain ? "true" : "false"));

        if (startMain) {
            MainActivity.start(this);
        }
        this.finish();
    }

    /**
     * Reads the flag written by markTutorialShown; returns false until that method has run once.
     */
    public static boolean isTutorialShown() {
        return AppPreferences.getPreferences().getBoolean("PREF_KEY_TUTORIAL_SHOWN", false);
    }
    private void markTutorialShown() {
        // apply writes to disk asynchronously, so the flag is set in memory at once and saved to
        // disk later.
        SharedPreferences.Editor editor = AppPreferences.getEditor();
        editor.putBoolean("PREF_KEY_TUTORIAL_SHOWN", true);
        editor.apply();
    }

    /**
     * With eight pages, index 6 gives 7 < 8 and shows skip, while index 7 gives 8 and shows close.
     * Both labels are on the same button, which finishes the screen in either case.
     */
    private void updateButtonLabel(int index) {
        if (index + 1 < pagerAdapter.getCount()) {
            skipButton.setText(R.string.button_skip);
        } else {
            skipButton.setText(R.string.button_close);
        }
    }

    /**
     * Checking one RadioButton in the group unchecks the others. index must be below the number of
     * dots added in onCreate.
     */
    private void updateIndicator(int index) {
        if (indicatorGroup.getChildCount() > 0) {
            RadioButton indicatorButton = (RadioButton) indicatorGroup.getChildAt(index);
            indicatorButton.setChecked(true);
        }
    }

    /**
     * Opens the tutorial so that finishing it only returns to the caller.
     */
    public static void start(Activity parent) {
        start(parent, false);
    }

    public static void start(Activity parent, boolean finishToMain) {
        Intent intent = new Intent(parent, TutorialActivity.class);
        intent.putExtra("EXECPARAM_START_MAINACTIVITY", finishToMain);
        parent.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(TAG, "onBackPressed");
        finishActivity();
    }

    @Override
    public void onClick(View v) {
        if (!isClickAcceptable()) {
            // ignore rapid clicks
            return;
        }

        // The three ids are tested one after another, and a view matches at most one of them.
        if (v.getId() == R.id.btn_close) {
            finishActivity();
        }

        if (v.getId() == R.id.cursor_left) {
            // On the first page the index would be -1 and is ignored. setCurrentItem fires
            // onPageSelected, which moves the indicator.
            int index = viewPager.getCurrentItem() - 1;
            if (index >= 0) {
                viewPager.setCurrentItem(index);
                updateButtonLabel(index);
            }
        }

        if (v.getId() == R.id.cursor_right) {
            // Stops at the last page, index getCount() - 1, instead of wrapping around.
            int index = viewPager.getCurrentItem() + 1;
            if (index < pagerAdapter.getCount()) {
                viewPager.setCurrentItem(index);
                updateButtonLabel(index);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        AppLog.logDebug(TAG, "onCreate");

        // Fullscreen and no-title are set before setContentView, because requestWindowFeature must
        // come first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_tutorial);

        skipButton = findViewById(R.id.btn_close);
        skipButton.setOnClickListener(this);

        pagerAdapter = new TutorialPagerAdapter();

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateIndicator(position);
                updateButtonLabel(position);
            }
        });

        indicatorGroup = findViewById(R.id.indicator);
        // Adds one non-clickable dot per page, so the dots only reflect the pager and cannot
        // change the page.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            RadioButton indicator = new RadioButton(this);
            indicator.setFocusable(false);
            indicator.setClickable(false);
            indicator.setButtonDrawable(R.drawable.tutorial_indicator);
            indicatorGroup.addView(indicator, i);
        }
        // The page listener does not fire for the initial page, so page 0 is set up here.
        updateIndicator(0);
        updateButtonLabel(0);

        leftCursor = findViewById(R.id.cursor_left);
        leftCursor.setOnClickListener(this);
        rightCursor = findViewById(R.id.cursor_right);
        rightCursor.setOnClickListener(this);

        // The tutorial is marked on creation, so it counts as shown even if the user leaves at
        // once.
        markTutorialShown();
        trackScreen("アプリの操作方法");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLog.logDebug(TAG, "onDestroy");
    }

    @Override
    public void onResume(){
        super.onResume();

        final View decorView = viewPager.getRootView();

        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
