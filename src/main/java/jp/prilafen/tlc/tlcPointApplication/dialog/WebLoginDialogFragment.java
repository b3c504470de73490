/*
 * Asks for a user name and password for a host passed in the arguments, using a custom layout in a
 * dialog that outside taps and the back key cannot close. The sign-in label sends the trimmed
 * credentials through DialogListener.onMessage with R.id.tvSignIn as the what code. The cancel
 * label sends onNegative with R.id.tvCancel. Both dismiss the dialog before notifying, and the
 * fragment's tag identifies the dialog to the listener. The static show method builds the argument
 * bundle and attaches the fragment to the given fragment's manager.
 */
package jp.prilafen.tlc.tlcPointApplication.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jp.prilafen.tlc.tlcPointApplication.R;

public class WebLoginDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // When getActivity() returns null, the superclass dialog is returned and none of the login views or
        // listeners are set up.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Inflated with no parent because the AlertDialog hosts the view through setView.
            View view = LayoutInflater.from(activity).inflate(R.layout.web_login_dialog_layout, null);
            builder.setView(view);
            builder.setCancelable(false);

            TextView tvContent = view.findViewById(R.id.tvContent);
            EditText tvUserName = view.findViewById(R.id.tvUserName);
            EditText tvPassword = view.findViewById(R.id.tvPassword);
            TextView tvSignIn = view.findViewById(R.id.tvSignIn);
            TextView tvCancel = view.findViewById(R.id.tvCancel);

            // Without arguments the message keeps the layout's own text; otherwise the host string
            // is formatted into tv_require_login.
            if (getArguments() != null) {
                tvContent.setText(activity.getString(R.string.tv_require_login, getArguments().getString("host")));
            }

            tvSignIn.setOnClickListener(v -> {
                onLoginClicked(tvUserName, tvPassword, v);
            });

            tvCancel.setOnClickListener(v -> {
                onCancelClicked(v);
            });

            Dialog dialog = builder.create();
            // Combined with the back-key handler below, the sign-in and cancel labels are the only
            // ways to close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            // Swallow the back key so the dialog can only be closed by its buttons
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            });
            return dialog;
        }
    }

    private void onLoginClicked(EditText tvUserName, EditText tvPassword, View v) {

        // Dismisses first, then reports; with no listener the tap only closes the dialog.
        dismiss();
        if (getListener() != null) {
            // The credentials follow the tag and what code as two trimmed strings, so " alice "
            // arrives as "alice" and a blank field as "".
            getListener().onMessage(getTag(), R.id.tvSignIn, tvUserName.getText().toString().trim(), tvPassword.getText().toString().trim());
        }
    }

    private void onCancelClicked(View v) {

        dismiss();

        if (getListener() != null) {
            // R.id.tvCancel is passed as an extra value, which lets a listener tell this cancel
            // apart from AlertDialogFragment's onNegative, which passes none.
            getListener().onNegative(getTag(), R.id.tvCancel);
        }
    }

    /**
     * Stores the host under the "host" key that onCreateDialog reads, then shows the dialog under
     * the given tag, which the listener later receives.
     */
    public static void show(Fragment fragment, String tag, String host) {
        // When fragment.getFragmentManager() returns null, nothing is shown and the call returns silently.
        if (fragment.getFragmentManager() == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("host", host);
        WebLoginDialogFragment f = new WebLoginDialogFragment();
        f.setArguments(args);
        f.show(fragment.getFragmentManager(), tag);
    }
}
