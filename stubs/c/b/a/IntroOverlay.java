// Stand-in for the unidentified intro-overlay library's overlay, built by c_2.a(): a dimmed
// FrameLayout over the activity's content view, holding the intro layout above or below the target
// view. A tap removes it.
package c.b.a;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import c.b.a.f.d_2;
import c.b.a.g.b_2;

public class IntroOverlay {
    private final Activity activity;
    private final View target;
    private final int layoutRes;
    private final b_2 position;
    private final d_2 listener;

    IntroOverlay(Activity activity, View target, int layoutRes, b_2 position, d_2 listener) {
        this.activity = activity;
        this.target = target;
        this.layoutRes = layoutRes;
        this.position = position;
        this.listener = listener;
    }

    /**
     * Shows the overlay over the activity's content view and tells the listener (a). A tap removes
     * it and tells the listener (b). The app calls it as g(null, true) only.
     */
    public void g(ViewGroup parent, boolean modal) {
        final ViewGroup container = activity.findViewById(android.R.id.content);
        final FrameLayout overlay = new FrameLayout(activity);
        final View intro = LayoutInflater.from(activity).inflate(layoutRes, overlay, false);

        int[] targetAt = new int[2];
        int[] containerAt = new int[2];
        target.getLocationInWindow(targetAt);
        container.getLocationInWindow(containerAt);
        int targetTop = targetAt[1] - containerAt[1];

        // The layout keeps its own size and horizontal gravity; only its vertical place is set.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) intro.getLayoutParams();
        int horizontal = lp.gravity == -1 ? 0 : lp.gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        if (position == b_2.top) {
            lp.gravity = horizontal | Gravity.BOTTOM;
            lp.bottomMargin = container.getHeight() - targetTop;
        } else {
            lp.gravity = horizontal | Gravity.TOP;
            lp.topMargin = targetTop + target.getHeight();
        }
        overlay.addView(intro, lp);

        overlay.setBackgroundColor(0x99000000);
        overlay.setOnClickListener(v -> {
            container.removeView(overlay);
            if (listener != null) listener.b(intro);
        });

        container.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.a(intro);
    }
}
