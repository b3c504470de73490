/*
 * A Handler that can be paused. While paused, it keeps the messages that the subclass marks as
 * deferrable and drops all others. resume then sends the kept messages again in the order they
 * arrived. Subclasses put their work in processMessage and never see messages during a pause.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class PausableHandler extends Handler {
    private boolean paused;
    /**
     * A Vector is used here, so each add and remove is synchronized.
     */
    final Vector<Message> deferredMessages = new Vector<>();

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
        while (this.deferredMessages.size() > 0) {
            Message message = this.deferredMessages.elementAt(0);
            this.deferredMessages.removeElementAt(0);
            // sendMessage puts each message at the end of the queue, so messages that were already
            // waiting run first. If pause is called again before these run, they are deferred once
            // more.
            sendMessage(message);
        }
    }

    public final void handleMessage(Message message) {
        if (this.paused) {
            if (isDeferrable(message)) {
                // A copy is stored because the Looper recycles the original message as soon as
                // handleMessage returns.
                Message copy = new Message();
                copy.copyFrom(message);
                this.deferredMessages.add(copy);
                return;
            }
            return;
        }
        processMessage(message);
    }

    protected abstract boolean isDeferrable(Message message);

    protected abstract void processMessage(Message message);
}
