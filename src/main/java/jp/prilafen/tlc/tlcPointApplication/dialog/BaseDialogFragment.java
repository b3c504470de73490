/*
 * Dialog fragment base that keeps the host context as its DialogListener when that context
 * implements the interface; subclasses report taps through getListener(), which returns null for
 * any other host.
 */
package jp.prilafen.tlc.tlcPointApplication.dialog;

import android.content.Context;

public class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

    private DialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DialogListener) {
            listener = (DialogListener) context;
        }
    }

    public DialogListener getListener() {
        return listener;
    }


    public interface DialogListener {
        void onPositive(String tag, Object... values);

        void onNegative(String tag, Object... values);

        void onMessage(String tag, int what, Object... values);
    }
}
