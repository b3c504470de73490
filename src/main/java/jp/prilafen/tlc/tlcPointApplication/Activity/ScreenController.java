package jp.prilafen.tlc.tlcPointApplication.Activity;

/**
 * What the stamp screens ask of their host: whether to animate, the login day count, that the
 * animation has been shown, and the bonus sheet.
 */
public interface ScreenController {

    void markAnimationShown();
    boolean isAnimationNeeded();
    int getLoginDays();
    void showBonusSheet();
}
