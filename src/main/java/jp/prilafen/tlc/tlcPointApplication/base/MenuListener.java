package jp.prilafen.tlc.tlcPointApplication.base;

/**
 * Clicks in the top screen's recommended strip: its "see more" cell, and an item tapped, with the
 * item's link and title.
 */
interface MenuListener {
    void onOsusumeMoreClick();

    void openOsusumeItem(String url, String title);
}
