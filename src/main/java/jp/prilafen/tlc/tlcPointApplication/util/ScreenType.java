/*
 * The two kinds of screen that other code tells apart.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

public enum ScreenType {
    OTHER_FRAGMENT,
    VERIFY_FRAGMENT
}
