/*
 * Base for list screens that stores the attaching activity as a ScreenController and forwards
 * animation, login-day and bonus-sheet requests to it. Attaching to any other context fails at
 * once. Between onAttach and onDetach every call reaches the activity; outside that window the
 * calls fall back to false, 0 or no action.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.content.Context;

import jp.prilafen.tlc.tlcPointApplication.Activity.ScreenController;

public abstract class ListFragment extends AuthenticatedFragment
{

    // インターフェース
    protected ScreenController listener;

    @Override
    public void onBackPressed(int code) {

    }

    // アクティビティへのアタッチ
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The activity must implement ScreenController, otherwise attaching throws and the
        // fragment never gets a listener.
        if (context instanceof ScreenController) {
            listener = (ScreenController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    // アクティビティ確認用
    public boolean isAnimationNeeded() {
        // Reports false when the fragment is not attached.
        return (listener != null) ? listener.isAnimationNeeded() : false;
    }

    public int getLoginDays() {
        return (listener == null) ? 0 : listener.getLoginDays();
    }

    // スタートメニュー選択要求
    protected void markAnimationShown()
    {
        if (listener != null)
            listener.markAnimationShown();
    }

    // 現在の画面のやり直し要求
    protected void showBonusSheet()
    {
        if (listener != null)
            listener.showBonusSheet();
    }

    /**
     * リスナー解除
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Once cleared, markAnimationShown() and showBonusSheet() do nothing and getLoginDays()
        // returns 0.
        listener = null;
    }
}
