/*
 * Holds a static array of four host names and a static normalize helper that returns the given URL
 * exactly as passed.
 */
package jp.prilafen.tlc.tlcPointApplication.common;

public class WebHosts {
    public static final String[] hosts = new String[]{
            "portal.example",
            "portal-event.example",
            "group.example",
            "faq.group.example"
    };

    public static final String normalize(String url) {
        return url;
    }
}
