/*
 * Helpers for formatting numbers and matching URLs.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import java.util.List;
import java.util.Locale;

public class StringUtils {
    public static String formatWithCommas(int number) {
        // Comma grouping with a minimum width of 3. For example, 1234567 gives "1,234,567", and 5
        // gives "  5", padded with spaces.
        return String.format(Locale.JAPAN, "%,3d", number);
    }

    public static boolean matchesAnyUrl(List<String> urlList, String urlString) {
        if (urlList == null) {
            return false;
        }

        String queryPart = urlString.substring(urlString.indexOf("?") + 1);

        for (String url : urlList) {
            // An entry matches if it appears anywhere in the URL, or if it equals the whole query
            // string.
            if (urlString.contains(url) || url.equals(queryPart)) {
                return true;
            }
        }
        return false;
    }
}
