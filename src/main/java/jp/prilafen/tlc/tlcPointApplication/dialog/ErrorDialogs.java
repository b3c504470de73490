/*
 * Shows app-wide alert dialogs from static methods: one-button error messages, yes/no
 * confirmations, a message with a tappable link and an update prompt. A single static field tracks
 * the dialog on screen. Every show method first dismisses that dialog, and all but
 * showUpdateDialog then store the new one. Each stored dialog's dismiss listener clears the field
 * only if it still points at that dialog. dismissCurrent and isShowing read the field, and
 * AlertDialogFragment also calls dismissCurrent. Results reach callers through the listener
 * interfaces at the end: ActionListener for one button, ConfirmListener for two, ErrorListener for
 * the link dialog.
 */
package jp.prilafen.tlc.tlcPointApplication.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import jp.prilafen.tlc.tlcPointApplication.Activity.BaseActivity;
import jp.prilafen.tlc.tlcPointApplication.R;

public class ErrorDialogs {
    /**
     * The last dialog stored by a show method, or null once that dialog's dismiss listener has
     * run. It is static, so it is shared by every caller and keeps the open dialog referenced
     * until it is dismissed.
     */
    private static AlertDialog currentDialog;

    /**
     * The button tap and a cancel both call onOk, so the listener sees one outcome however the
     * dialog goes away.
     */
    public static void showCommonError(Context context, ActionListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_dialog_common_title);
        builder.setMessage(R.string.error_dialog_msg_001);
        builder.setPositiveButton(R.string.error_dialog_msg_001_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOk();
            }
        });
        // setCancelable(false) blocks back-key and outside-touch cancels, so this fires only when
        // cancel() is called on the dialog from code.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onOk();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Comparing with the dialog being closed keeps a newer dialog tracked. If dialog
                // A's dismiss callback runs after dialog B was stored, currentDialog is B, the
                // check fails, and B stays tracked.
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        // show() both creates and displays the dialog, and that instance becomes the tracked one.
        currentDialog = builder.show();
    }

    /**
     * Same one-button shape as showCommonError, with the 008 message and button label; tap and
     * cancel both call onOk.
     */
    public static void showError008(Context context, ActionListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_dialog_common_title);
        builder.setMessage(R.string.error_dialog_msg_008);
        builder.setPositiveButton(R.string.error_dialog_msg_008_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOk();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onOk();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.show();
    }

    /**
     * Same one-button shape as showCommonError, using the 011 message and button text.
     */
    public static void showError011(Context context, ActionListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_dialog_common_title);
        builder.setMessage(R.string.error_dialog_msg_011);
        builder.setPositiveButton(R.string.error_dialog_msg_011_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOk();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onOk();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.show();
    }


    /**
     * Unlike the other show methods, it needs a BaseActivity for the string lookups and screen
     * tracking, and it returns the dialog so the caller can keep a handle to it.
     */
    public static AlertDialog showLinkErrorDialog(BaseActivity activity, ErrorListener listener) {

        // Tapping the linked text calls onLinkClick, while the positive button calls onConfirm. This
        // dialog has no cancel listener.
        SpannableString message = linkify(activity.getString(R.string.error_dialog_msg_012), activity.getString(R.string.error_dialog_msg_012_link), v -> listener.onLinkClick());
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_dialog_msg_012_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_dialog_msg_012_button, (dialog, which) -> listener.onConfirm());
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        // create() is used instead of show() so the show listener is attached before the dialog is
        // displayed.
        currentDialog = builder.create();
        // Makes the link inside the message clickable
        currentDialog.setOnShowListener(dialog -> {
            // The lookup is deferred to the show listener because the dialog's views are set up
            // only when it is shown. Without LinkMovementMethod, the ClickableSpan would not react
            // to taps.
            TextView t = currentDialog.findViewById(android.R.id.message);
            t.setMovementMethod(LinkMovementMethod.getInstance());
        });
        currentDialog.show();
        // Passes this fixed screen name to the activity's trackScreen each time the dialog opens.
        activity.trackScreen("メンテナンス中");
        return currentDialog;
    }

    /**
     * One-button error with the 017 message; tap and cancel both end in onOk.
     */
    public static void showError017(Context context, ActionListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_dialog_common_title);
        builder.setMessage(R.string.error_dialog_msg_017);
        builder.setPositiveButton(R.string.error_dialog_msg_017_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOk();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onOk();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.show();
    }

    /**
     * One-button error for timeouts, with the same tracking and onOk routing as showCommonError.
     */
    public static void showTimeoutError(Context context, ActionListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.error_dialog_common_title);
        builder.setMessage(R.string.error_dialog_msg_timeout);
        builder.setPositiveButton(R.string.error_dialog_msg_timeout_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOk();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onOk();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.show();
    }

    /**
     * The positive button calls onYes, while the negative button and any cancel call onNo, so
     * closing the dialog without a choice counts as a no.
     */
    public static void showConfirm010(Context context, ConfirmListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm_dialog_msg_010_title);
        builder.setMessage(R.string.confirm_dialog_msg_010);
        builder.setPositiveButton(R.string.confirm_dialog_msg_010_button_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYes();
            }
        });
        builder.setNegativeButton(R.string.confirm_dialog_msg_010_button_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNo();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onNo();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.show();
    }

    /**
     * Same yes/no shape as showConfirm010, with the 009 title, message and labels.
     */
    public static void showConfirm009(Context context, ConfirmListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm_dialog_msg_009_title);
        builder.setMessage(R.string.confirm_dialog_msg_009);
        builder.setPositiveButton(R.string.confirm_dialog_msg_009_button_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYes();
            }
        });
        builder.setNegativeButton(R.string.confirm_dialog_msg_009_button_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNo();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onNo();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.show();
    }

    /**
     * Same yes/no shape as showConfirm010, with the 019 title, message and labels.
     */
    public static void showConfirm019(Context context, ConfirmListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm_dialog_msg_019_title);
        builder.setMessage(R.string.confirm_dialog_msg_019);
        builder.setPositiveButton(R.string.confirm_dialog_msg_019_button_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYes();
            }
        });
        builder.setNegativeButton(R.string.confirm_dialog_msg_019_button_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNo();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onNo();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDialog.equals(dialog)) {
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.show();
    }

    /**
     * Makes only the first occurrence of linkText clickable, spanning start to start plus its
     * length. For "Tap here now" with "here", start is 4 and end is 8. linkText must appear in
     * message: otherwise indexOf gives -1 and setSpan rejects the negative start.
     */
    public static SpannableString linkify(String message, String linkText, View.OnClickListener listener) {
        SpannableString string = new SpannableString(message);
        int start = message.indexOf(linkText);
        int end = start + linkText.length();
        string.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // A null listener leaves the text styled as a link, but tapping it does
                        // nothing.
                        if (listener != null) {
                            listener.onClick(view);
                        }
                    }
                }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        return string;
    }

    /**
     * Only dismisses the dialog; the field is cleared afterwards by that dialog's own dismiss
     * listener.
     */
    public static void dismissCurrent() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /**
     * True only while the tracked dialog is on screen; update prompts are never stored, so they
     * never count here.
     */
    public static boolean isShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }


    /**
     * Short toast from a string resource; it does not touch the tracked dialog.
     */
    public static void showToast(Context context, int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    /**
     * Result of a one-button error; button and cancel both report onOk.
     */
    public interface ActionListener {
        void onOk();
    }

    /**
     * Result of the link dialog: onLinkClick for the link in the message and onConfirm for the
     * button.
     */
    public interface ErrorListener {
        void onLinkClick();

        void onConfirm();
    }

    /**
     * Result of two-button prompts; cancelling reports onNo.
     */
    public interface ConfirmListener {
        void onYes();

        void onNo();
    }

    /**
     * Closes the tracked dialog but never stores this one, so isShowing and dismissCurrent cannot
     * see the update prompt, and its dismiss listener does nothing. The update button calls onYes;
     * the quit button or a cancel calls onNo.
     */
    public static void showUpdateDialog(Context context, ConfirmListener listener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("アップデートのお知らせ");
        builder.setMessage(R.string.update_app_version_message);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYes();
            }
        });
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNo();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onNo();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        builder.show();
    }
}
