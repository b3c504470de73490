package jp.prilafen.tlc.tlcPointApplication.base;

import android.content.Context;

import jp.prilafen.tlc.tlcPointApplication.Activity.ScreenController;

public abstract class ListFragment extends AuthenticatedFragment
{

    // インターフェース
    protected ScreenController listener;

    @Override
    public void onHttpError(int code) {

    }

    // アクティビティへのアタッチ
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement ScreenController, otherwise attaching throws.
        if (context instanceof ScreenController) {
            listener = (ScreenController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    // アクティビティ確認用
    public boolean isListenerReady() {
        // Reports false while no listener is attached.
        return (listener != null) ? listener.isLoggedIn() : false;
    }

    public int getListenerValue() {
        return (listener == null) ? 0 : listener.getPageCount();
    }

    // スタートメニュー選択要求
    protected void notifyStart()
    {
        if (listener != null)
            listener.onBack();
    }

    // 現在の画面のやり直し要求
    protected void notifyRefresh()
    {
        if (listener != null)
            listener.onRefresh();
    }

    /**
     * リスナー解除
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Once cleared, notifyStart() and notifyRefresh() do nothing and getListenerValue()
        // returns 0.
        listener = null;
    }
}
