/*
 * Callback that receives a selected position as an int.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

public interface PositionCallback {
     void onPositionSelected(int position);
}
