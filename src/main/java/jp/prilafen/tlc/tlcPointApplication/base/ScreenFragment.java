/*
 * Lets a full-screen fragment close itself by asking its host activity to show the bonus sheet,
 * which happens only when that activity is a ScreenController.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;

import jp.prilafen.tlc.tlcPointApplication.Activity.ScreenController;

/**
 * Base for a full screen shown on its own activity, such as the stamp screen. Closing it has the
 * host show its next screen (the stamp sheet).
 */
public abstract class ScreenFragment extends AuthenticatedFragment {

    protected void closeScreen() {
        Activity activity = getActivity();
        // When the fragment is detached, getActivity gives null and the check fails, so closing
        // does nothing. It also does nothing under any other kind of activity.
        if (activity instanceof ScreenController) {
            ((ScreenController) activity).showBonusSheet();
        }
    }
}
