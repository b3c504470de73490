// Stand-in for the unidentified intro-overlay library's listener.
package c.b.a.f;

import android.view.View;

public interface d_2 {
    /** The overlay was tapped and has been removed. */
    void b(View view);

    /** The overlay has just been shown. */
    void a(View view);
}
