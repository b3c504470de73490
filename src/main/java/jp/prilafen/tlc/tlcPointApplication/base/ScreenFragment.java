package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;

/**
 * Base for a full screen shown on its own activity, such as the stamp screen. Closing it leaves
 * that activity for the main screen.
 */
public abstract class ScreenFragment extends AuthenticatedFragment {

    protected void closeScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            MainActivity.start(activity);
        }
    }
}
