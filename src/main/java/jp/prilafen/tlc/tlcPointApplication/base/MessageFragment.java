/*
 * Base fragment that delivers messages with int ids to onMessage through a PausableHandler.
 * onPause pauses the handler, and onResume attaches the fragment and resumes it. isDeferrable
 * returns true for every message, so PausableHandler may hold any of them while paused.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;

import jp.prilafen.tlc.tlcPointApplication.util.PausableHandler;

/**
 * Calls onMessage through a MessageHandler; onPause pauses the handler and onResume attaches this fragment
 * and resumes it.
 */
abstract public class MessageFragment extends Fragment {

    protected MessageHandler handler = new MessageHandler();

    @Override
    public void onPause() {
        super.onPause();
        // 中断した状態へ遷移する
        handler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 中断から復帰した状態へ遷移する
        handler.attachFragment(this);
        handler.resume();
    }

    public void sendMessage(int messageId) {
        sendMessageWithData(messageId, null);
    }

    /**
     * With null data the message goes out with no Bundle set.
     */
    public void sendMessageWithData(int messageId, Bundle data) {
        Message msg = handler.obtainMessage(messageId);
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    public abstract void onMessage(Message msg);

    static class MessageHandler extends PausableHandler {

        /**
         * Null until the first onResume calls attachFragment; until then processMessage discards
         * messages instead of calling onMessage.
         */
        protected MessageFragment fragment;

        @Override
        protected final void processMessage(Message msg) {
            if (fragment != null) {
                fragment.onMessage(msg);
            }
        }

        final void attachFragment(MessageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected final boolean isDeferrable(Message msg) {
            return true;
        }
    }
}
