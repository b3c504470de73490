/*
 * Shows a non-cancelable alert dialog whose title, icon, message and button labels come from the
 * fragment's argument bundle, which the nested Builder fills from string resources. Button taps
 * dismiss the dialog and then report the fragment's tag to the listener the base class picked up
 * in onAttach, as onPositive or onNegative. Creating the dialog first closes any dialog tracked by
 * ErrorDialogs so the two do not stack. Subclasses can adjust the builder through
 * configureBuilder, which runs after the arguments are applied.
 */
package jp.prilafen.tlc.tlcPointApplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogFragment extends BaseDialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // The tag is captured before dismiss() and then passed on, so a host showing several
        // dialogs can tell which one was answered.
        String tag = getTag();
        dismiss();
        // When the host is not a DialogListener, the listener is null and the tap only closes the
        // dialog.
        if (getListener() != null) {
            getListener().onPositive(tag);
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        String tag = getTag();
        dismiss();
        if (getListener() != null) {
            getListener().onNegative(tag);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ErrorDialogs.dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Back presses and outside taps cannot close it, so if neither an ok nor a cancel label
        // was supplied the dialog has no button and no way out.
        builder.setCancelable(false);

        Bundle args = getArguments();
        if (args != null) {
            CharSequence title = args.getCharSequence("extra_title", null);
            CharSequence content = args.getCharSequence("extra_content", null);
            String ok = args.getString("extra_ok", null);
            String cancel = args.getString("extra_cancel", null);
            if (title != null) {
                builder.setTitle(title);
            }
            // -1 is the "no icon" marker; any other value goes to setIcon as a drawable resource
            // id. The nested Builder never sets this key.
            int icon = args.getInt("extra_icon", -1);
            if(icon!=-1) {
                builder.setIcon(icon);
            }
            if (content != null) {
                builder.setMessage(content);
            }

            // Each button is added only when its label is present, so a dialog built with only
            // setOkText shows a single positive button.
            if (ok != null) {
                builder.setPositiveButton(ok, this::onOkClicked);
            }

            if (cancel != null) {
                builder.setNegativeButton(cancel, this::onCancelClicked);
            }
        }

        // Runs after the argument values are applied, so a subclass can replace the title, message
        // or buttons set above.
        configureBuilder(builder);

        return builder.create();
    }

    /**
     * Subclass hook; the base version leaves the builder untouched.
     */
    protected void configureBuilder(AlertDialog.Builder builder) {

    }

    /**
     * Stores labels as already-resolved strings under the same keys onCreateDialog reads; it
     * offers no setter for the title or icon keys.
     */
    public static class Builder {
        Bundle args = new Bundle();
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * -1 means leave the key unset; any other id is resolved right away with the builder's
         * context, so the stored text is fixed when the setter runs.
         */
        public AlertDialogFragment.Builder setContentText(int resource) {
            if (resource != -1) {
                args.putCharSequence("extra_content", context.getString(resource));
            }
            return this;
        }

        public AlertDialogFragment.Builder setOkText(int resource) {
            if (resource != -1) {
                args.putString("extra_ok", context.getString(resource));
            }
            return this;
        }

        public AlertDialogFragment.Builder setCancelText(int resource) {
            if (resource != -1) {
                args.putString("extra_cancel", context.getString(resource));
            }
            return this;
        }

        /**
         * Returns a new fragment with the collected arguments attached; labels never set simply
         * yield no message or no button.
         */
        public AlertDialogFragment build() {
            AlertDialogFragment f = new AlertDialogFragment();
            f.setArguments(args);
            return f;
        }
    }
}
