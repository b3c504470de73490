/*
 * What a dialog needs from its host: store and browser links, network and click checks, and screen
 * tracking.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

public interface DialogHost {
    void openStorePage();
    boolean checkNetwork();
    boolean isClickAcceptable();
    void openInBrowser(String url);
    void trackScreen(String title);
}
