/*
 * Shows the login-day stamp sheet: a 5×4 grid of twenty stamps drawn by an inner custom view over
 * the sheet image, with filled stamps for days already earned and gray ones for the rest.
 * onCreateView decodes the bitmaps and reads the day count. The inner view's first onMeasure
 * scales them to the sheet's on-screen size, and its first onDraw starts the animation for the
 * newest stamp. That animation runs as a chain of Handler posts, each step calling the next
 * through runWhenActive. Every fifth stamp plays a longer sequence followed by a bonus animation.
 * Finishing calls markAnimationShown, and onDestroy recycles every bitmap still held.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.util.BitmapUtils;

/**
 * 打刻・ログインボーナスシート
 */
public class LoginBonusSheetFragment extends ListFragment {

    /**
     * Reference sheet size that the stamp coordinates below are written against; stampPosition
     * rescales them to the measured sheet, so both tables must stay in this same space.
     */
    private static float baseSheetWidth = 492;
    private static float baseSheetHeight = 534;

    /**
     * Centre X of each of the five columns and centre Y of each of the four rows, giving the 20
     * slots that drawStamps fills.
     */
    private static float[] stampXPositions = {48f, 147f, 245f, 343f, 440f};
    private static float[] stampYPositions = {80f, 210f, 346f, 480f};

    /**
     * Eight frames for the fifth-column stamp animation; their count sets how many steps
     * runStampAnimationFrame takes before it moves on to the bonus.
     */
    private static final int[] stampDrawables = {
        R.drawable.stamp_05pt_1,
        R.drawable.stamp_05pt_2,
        R.drawable.stamp_05pt_3,
        R.drawable.stamp_05pt_4,
        R.drawable.stamp_05pt_5,
        R.drawable.stamp_05pt_6,
        R.drawable.stamp_05pt_7,
        R.drawable.stamp_05pt_8,
    };

    /**
     * Nine frames shown by showBonusFrame, one every frameDelay ms.
     */
    private static final int[] bonusDrawables = {
        R.drawable.bonus_05pt_1,
        R.drawable.bonus_05pt_2,
        R.drawable.bonus_05pt_3,
        R.drawable.bonus_05pt_4,
        R.drawable.bonus_05pt_5,
        R.drawable.bonus_05pt_6,
        R.drawable.bonus_05pt_7,
        R.drawable.bonus_05pt_8,
        R.drawable.bonus_05pt_9,
    };

    private ImageButton backButton;
    private ImageView bonusSheet;
    private FrameLayout bonusSheetBase;
    private BonusSheetView sheetView;
    private ImageView stampAnimationView;
    private ImageView bonusAnimationView;

    /**
     * Intrinsic width of the sheet image, measured unconstrained in onCreateView; it is the
     * divisor for sheetScale.
     */
    private int sheetNaturalWidth;

    private Handler animationHandler = new Handler();

    /**
     * Stay zero until the inner view's first real measure; the nonzero value then stops later
     * measures from scaling the bitmaps again.
     */
    private int sheetWidth = 0, sheetHeight = 0;
    private float sheetScale = 0.0f;

    /**
     * Index 0 is the filled stamp and index 1 the gray one; the 05pt pair is used only in the
     * fifth column.
     */
    private Bitmap[] stampBitmaps = new Bitmap[2];
    private Bitmap[] stampBitmaps05pt = new Bitmap[2];
    private Bitmap[] stampAnimFrames = new Bitmap[2];
    private Bitmap[] stampAnimBitmaps = new Bitmap[stampDrawables.length];

    private Bitmap[] bonusAnimBitmaps = new Bitmap[bonusDrawables.length];

    /**
     * Number of filled stamps, read from getLoginDays; animateNextStamp expects 1 to 20 so that
     * stampCount-1 lands inside the 5×4 grid.
     */
    private int stampCount = 20;
    /**
     * While true, drawStamps leaves the newest stamp gray so the animation can place it; set false
     * when the animation ends.
     */
    private boolean animating = true;
    /**
     * Makes sure onDraw starts the animation only once, however many times the view redraws.
     */
    private boolean animationStarted = false;

    private int frameDelay = 100;

    public static LoginBonusSheetFragment newInstance(){
        return new LoginBonusSheetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        backButton = rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this::onBackClicked);

        bonusSheetBase = rootView.findViewById(R.id.bonus_sheet_base);
        bonusSheet = rootView.findViewById(R.id.bonus_sheet);

        // An UNSPECIFIED measure gives the image's natural size before layout, which onMeasure
        // later compares with the laid-out width.
        bonusSheet.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        sheetNaturalWidth = bonusSheet.getMeasuredWidth();

        if(getActivity() != null) {
            sheetView = new BonusSheetView(getActivity());
            // Index 1 stacks the stamp view directly above the first child of the base layout.
            bonusSheetBase.addView(sheetView, 1);
        }

        stampAnimationView = rootView.findViewById(R.id.animation);
        // Both animation overlays start hidden; the frame handlers position and show them.
        stampAnimationView.setVisibility(View.INVISIBLE);

        bonusAnimationView = rootView.findViewById(R.id.bonus_animation);
        bonusAnimationView.setVisibility(View.INVISIBLE);

        Resources resources = getResources();

        stampBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.stamp);
        stampBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.stamp_gray);

        stampBitmaps05pt[0] = BitmapFactory.decodeResource(resources, R.drawable.stamp_05pt);
        stampBitmaps05pt[1] = BitmapFactory.decodeResource(resources, R.drawable.stamp_gray_05pt);

        stampAnimFrames[0] = BitmapFactory.decodeResource(resources, R.drawable.stamp_1);
        stampAnimFrames[1] = BitmapFactory.decodeResource(resources, R.drawable.stamp_2);

        // Reading these before returning means the first onDraw already knows whether to hold back
        // the newest stamp.
        stampCount = getLoginDays();
        animating = isAnimationNeeded();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each array is null-checked because the recycle helpers leave nulls behind, and arrays
        // whose frames were never loaded hold only nulls.
        for(Bitmap bitmap: stampBitmaps){
            if(bitmap != null){
                bitmap.recycle();
            }
        }

        for(Bitmap bitmap: stampBitmaps05pt){
            if(bitmap != null){
                bitmap.recycle();
            }
        }

        for(Bitmap bitmap: stampAnimFrames){
            if(bitmap != null){
                bitmap.recycle();
            }
        }

        for(Bitmap bitmap: stampAnimBitmaps){
            if(bitmap != null){
                bitmap.recycle();
            }
        }

        for(Bitmap bitmap: bonusAnimBitmaps){
            if(bitmap != null){
                bitmap.recycle();
            }
        }

    }

    @Override
    public void onBackPressed(int code) {
        // Back always leaves this screen for a fresh MainActivity.
        if(getActivity() != null){
            getActivity().finish();
            MainActivity.start(getActivity());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login_bonus_sheet;
    }

    @Override
    protected String getTitle() { return "ログインボーナスシート"; }

    private void onBackClicked(View view) {
        // Only a click that isClickAcceptable allows triggers back.
        if(isClickAcceptable()){
            onBackPressed(0);
        }
    }

    /**
     * The three schedule helpers route every animation step through runWhenActive instead of
     * running it straight from the Handler.
     */
    private void scheduleStampFrame(Point pos, int frame) {
        runWhenActive(() -> runStampFrame(frame, pos));
    }

    private void scheduleStampAnimation(Point pos, int day, int frame) {
        runWhenActive(() -> runStampAnimationFrame(frame, pos, day));
    }

    private void scheduleBonusAnimation(int day, int frame) {
        runWhenActive(() -> showBonusFrame(frame, day));
    }

    /**
     * Decodes all frames and resizes them by sheetScale, so this only runs after onMeasure has set
     * the scale.
     */
    private void loadStampBitmaps(int day) {
        final Resources resources = getResources();

        for (int i = 0; i < stampDrawables.length; i++) {
            stampAnimBitmaps[i] = BitmapFactory.decodeResource(resources, stampDrawables[i]);
            stampAnimBitmaps[i] = BitmapUtils.scale(stampAnimBitmaps[i], sheetScale);
        }
    }

    private void loadBonusBitmaps(int day) {
        final Resources resources = getResources();

        for (int i = 0; i < bonusDrawables.length; i++) {
            bonusAnimBitmaps[i] = BitmapFactory.decodeResource(resources, bonusDrawables[i]);
            bonusAnimBitmaps[i] = BitmapUtils.scale(bonusAnimBitmaps[i], sheetScale);
        }
    }

    /**
     * Nulls each slot after recycling so onDestroy skips frames that were already freed.
     */
    private void recycleStampBitmaps() {
        for (int i = 0; i < stampAnimBitmaps.length; i++) {
            if (stampAnimBitmaps[i] != null) {
                stampAnimBitmaps[i].recycle();
                stampAnimBitmaps[i] = null;
            }
        }
    }

    private void recycleBonusBitmaps() {
        for (int i = 0; i < bonusAnimBitmaps.length; i++) {
            if (bonusAnimBitmaps[i] != null) {
                bonusAnimBitmaps[i].recycle();
                bonusAnimBitmaps[i] = null;
            }
        }
    }

    /**
     * Maps a grid column and row to pixel centres on the measured sheet. Example: with sheetWidth
     * 984, column 0 gives 984 × 48 / 492 = 96.
     */
    private Point stampPosition(int x, int y) {
        Point pos = new Point();
        float fx = (sheetWidth * stampXPositions[x]) / baseSheetWidth;
        float fy = (sheetHeight * stampYPositions[y]) / baseSheetHeight;
        pos.x = (int) fx;
        pos.y = (int) fy;
        return pos;
    }

    private void animateNextStamp() {
        // Picks the slot of the newest stamp. Example: stampCount 10 gives index 9, so row 1 and
        // column 4, which takes the long animation; stampCount 7 gives row 1, column 1, which
        // takes the short three-frame stamp.
        int index = stampCount - 1;
        int y = index / 5;
        int x = index % 5;
        Point pos = stampPosition(x, y);

        // Only the fifth column loads the eight animation frames, and only that branch goes on to
        // the bonus animation.
        if(x == 4){
            loadStampBitmaps(y);
            scheduleStampAnimation(pos, y, 0);
        }else {
            scheduleStampFrame(pos, 0);
        }
    }

    /**
     * Draws the grid and hosts the triggers: the first measure scales the bitmaps and the first
     * draw starts the animation.
     */
    private class BonusSheetView extends View {
        public BonusSheetView(Context context) {
            super(context);
        }

        private void drawStamps(Canvas canvas) {

            final Paint paint = new Paint();

            // Example: stampCount 8 while animating draws 7 filled stamps and 13 gray ones; once
            // animating is false, all 8 are filled.
            int drawStampCount = stampCount;
            if (animating == true) {
                drawStampCount -= 1;
            }

            for (int i = 0; i < drawStampCount; i++) {
                final int y = i / 5, x = i % 5;
                final Point pos = stampPosition(x, y);
                if(x == 4){
                    // Bitmaps are centred on the slot point by subtracting half their width and
                    // height.
                    canvas.drawBitmap(stampBitmaps05pt[0], pos.x - stampBitmaps05pt[0].getWidth() / 2,
                            pos.y - stampBitmaps05pt[0].getHeight() / 2,
                            paint);
                }else {
                    canvas.drawBitmap(stampBitmaps[0], pos.x - stampBitmaps[0].getWidth() / 2,
                            pos.y - stampBitmaps[0].getHeight() / 2,
                            paint);
                }
            }

            // The gray loop always runs up to the fixed 20 slots, whatever stampCount is.
            for (int i = drawStampCount; i < 20; i++) {
                final int y = i / 5, x = i % 5;
                final Point pos = stampPosition(x, y);
                if(x == 4){
                    canvas.drawBitmap(stampBitmaps05pt[1], pos.x - stampBitmaps05pt[1].getWidth() / 2,
                            pos.y - stampBitmaps05pt[1].getHeight() / 2,
                            paint);
                }else {
                    canvas.drawBitmap(stampBitmaps[1], pos.x - stampBitmaps[1].getWidth() / 2,
                            pos.y - stampBitmaps[1].getHeight() / 2,
                            paint);
                }
            }
        }

        private void startStampAnimation() {
            animateNextStamp();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawStamps(canvas);
            // The 500 ms delay lets the sheet appear with the newest slot gray before the stamp
            // lands.
            if (animating == true && animationStarted == false) {
                animationStarted = true;
                animationHandler.postDelayed(
                    () -> startStampAnimation(),
                    500
                );
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Skips zero specs and any measure after the first, so the scale is worked out and
            // applied once; scaling again would compound the resize.
            if (widthMeasureSpec == 0 || heightMeasureSpec == 0 || sheetWidth != 0 || sheetHeight != 0) {
                return;
            }

            sheetWidth = bonusSheet.getMeasuredWidth();
            sheetHeight = bonusSheet.getMeasuredHeight();
            this.setMeasuredDimension(sheetWidth, sheetHeight);
            // Example: natural width 492 laid out at 984 gives 2.0, and every stamp bitmap and
            // later animation frame is resized by it.
            sheetScale = (float) sheetWidth / sheetNaturalWidth;
            for (int i = 0; i < stampBitmaps.length; i++) {
                stampBitmaps[i] = BitmapUtils.scale(stampBitmaps[i], sheetScale);
            }
            for (int i = 0; i < stampBitmaps05pt.length; i++) {
                stampBitmaps05pt[i] = BitmapUtils.scale(stampBitmaps05pt[i], sheetScale);
            }
            for (int i = 0; i < stampAnimFrames.length; i++) {
                stampAnimFrames[i] = BitmapUtils.scale(stampAnimFrames[i], sheetScale);
            }
        }
    }

    /**
     * Runs the short stamp in four steps, frameDelay apart: frame 0 positions the hidden overlay
     * on the slot, frame 1 shows it, frame 2 swaps to the second image, and frame 3 hides it and
     * redraws the sheet with the stamp filled.
     */
    private void runStampFrame(int frame, Point pos) {
        if (frame == 0) {
            stampAnimationView.setVisibility(View.INVISIBLE);
            stampAnimationView.setImageBitmap(stampAnimFrames[0]);

            int x = pos.x - stampAnimFrames[0].getWidth() / 2;
            int y = pos.y - stampAnimFrames[0].getHeight() / 2;
            stampAnimationView.setX(x);
            stampAnimationView.setY(y);

            animationHandler.postDelayed(() -> stampFrameStep1(pos, frame), frameDelay);
        } else if (frame == 1) {
            stampAnimationView.setVisibility(View.VISIBLE);
            animationHandler.postDelayed(() -> stampFrameStep2(pos, frame), frameDelay);
        } else if (frame == 2) {
            stampAnimationView.setImageBitmap(stampAnimFrames[1]);
            animationHandler.postDelayed(() -> stampFrameStep3(pos, frame), frameDelay);
        } else {
            // Clearing animating before invalidate makes the redraw count the new stamp as filled.
            animating = false;
            stampAnimationView.setVisibility(View.INVISIBLE);
            sheetView.invalidate();
            onAnimationFinished();
        }
    }

    /**
     * These steps go back through scheduleStampFrame so each following frame also runs through
     * runWhenActive.
     */
    private void stampFrameStep1(Point pos, int frame) { scheduleStampFrame(pos, frame + 1); }

    private void stampFrameStep2(Point pos, int frame) { scheduleStampFrame(pos, frame + 1); }

    private void stampFrameStep3(Point pos, int frame) { scheduleStampFrame(pos, frame + 1); }

    /**
     * Plays the eight fifth-column frames, then frees them and chains straight into the bonus
     * animation. This path calls onAnimationFinished only after the bonus ends.
     */
    private void runStampAnimationFrame(int frame, Point pos, int day) {
        if (frame == 0) {
            stampAnimationView.setVisibility(View.INVISIBLE);

            int x = pos.x - stampAnimBitmaps[0].getWidth() / 2;
            // Raises the overlay 30 reference pixels, scaled, above the slot centre.
            int y = (int)(pos.y - stampAnimBitmaps[0].getHeight() / 2 - (30f * sheetScale));
            stampAnimationView.setX(x);
            stampAnimationView.setY(y);

            stampAnimationView.setVisibility(View.VISIBLE);
        }

        // Frames 0 to 7 show a bitmap each; frame 8 is the end step.
        if (frame < stampAnimBitmaps.length) {
            stampAnimationView.setImageBitmap(stampAnimBitmaps[frame]);
            animationHandler.postDelayed(() -> stampAnimationStep(pos, day, frame), frameDelay);
        } else {
            animating = false;
            recycleStampBitmaps();

            stampAnimationView.setVisibility(View.INVISIBLE);
            sheetView.invalidate();

            scheduleBonusAnimation(day, 0);
        }
    }

    private void stampAnimationStep(Point pos, int day, int frame) {
        scheduleStampAnimation(pos, day, frame + 1);
    }

    private void scheduleBonusFrame(int day, int frame) { scheduleBonusAnimation(day, frame + 1); }

    /**
     * Loads the bonus frames on the first call, shows the nine frames frameDelay apart, then keeps
     * the last one on screen for 2000 ms before finishFonusAnimation.
     */
    private void showBonusFrame(int frame, int day) {
        if (frame == 0) {
            loadBonusBitmaps(day);
            bonusAnimationView.setVisibility(View.VISIBLE);
        }

        if (frame < bonusAnimBitmaps.length) {
            bonusAnimationView.setImageBitmap(bonusAnimBitmaps[frame]);
            animationHandler.postDelayed(() -> scheduleBonusFrame(day, frame), frameDelay);
        } else {
            animationHandler.postDelayed(() -> finishBonusAnimation(), 2000);
        }
    }

    /**
     * Hides the overlay before recycling its frames so the view never shows a recycled bitmap.
     */
    private void finishBonusAnimation() {
        bonusAnimationView.setVisibility(View.INVISIBLE);
        recycleBonusBitmaps();
        onAnimationFinished();
    }

    private void onAnimationFinished() {
        // The new stamp has been shown; clearing the host's animation flag keeps a recreated sheet
        // from playing it again.
        markAnimationShown();
    }
}
