// Stand-in for the unidentified intro-overlay library's builder:
// e(target), d(layout), c(position), b(listener), then a() builds the overlay.
package c.b.a;

import android.app.Activity;
import android.view.View;

import c.b.a.f.d_2;
import c.b.a.g.b_2;

public class c_2 {
    private final Activity activity;
    private View target;
    private int layoutRes;
    private b_2 position = b_2.bottom;
    private d_2 listener;

    public c_2(Activity activity) {
        this.activity = activity;
    }

    public c_2 e(View target) {
        this.target = target;
        return this;
    }

    public c_2 d(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public c_2 c(b_2 position) {
        this.position = position;
        return this;
    }

    public c_2 b(d_2 listener) {
        this.listener = listener;
        return this;
    }

    public IntroOverlay a() {
        return new IntroOverlay(activity, target, layoutRes, position, listener);
    }
}
