/*
 * Checked exception that carries an optional detail message and no other state.
 */
package jp.prilafen.tlc.tlcPointApplication.Custom.Exception;

public class RestAPIException extends Exception {

    public RestAPIException() {
    }

    public RestAPIException(final String detailMessage) {
        super(detailMessage);
    }
}
