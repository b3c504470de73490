/*
 * Provides a static normalize helper that returns the given string unchanged, null included.
 */
package jp.prilafen.tlc.tlcPointApplication.common;

public class StringUtil {
    public static final String normalize(String text) {
        return text;
    }
}
