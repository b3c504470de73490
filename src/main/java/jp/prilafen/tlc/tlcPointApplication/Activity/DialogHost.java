package jp.prilafen.tlc.tlcPointApplication.Activity;

/**
 * Dialog control for closing it or changing its title and text.
 */
public interface DialogHost {
    void dismiss();
    boolean isShowing();
    boolean isCancelable();
    void showTitle(String title);
    void trackScreen(String title);
}
