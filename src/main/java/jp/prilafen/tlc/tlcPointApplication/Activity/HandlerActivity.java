/*
 * Base activity that routes UI messages through a pausable handler. sendMessage and
 * sendMessageWithBundle take a Message from activityHandler, attach the optional Bundle, and post
 * it. UiHandler passes each processed message to the attached activity's handleMessage. The
 * handler is paused in onPause and resumed in onResume, and the activity is attached only on
 * resume.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import jp.prilafen.tlc.tlcPointApplication.util.PausableHandler;

public abstract class HandlerActivity extends AppCompatActivity {
    // Forwards handled messages to the activity it is attached to
    static class UiHandler extends PausableHandler {
        /**
         * Set only in onResume. If processMessage runs before the first resume, this is still null
         * and the message is skipped rather than delivered.
         */
        protected HandlerActivity activity;

        final void setActivity(HandlerActivity activity) {
            this.activity = activity;
        }

        @Override
        protected final void processMessage(Message msg) {
            HandlerActivity handlerActivity = this.activity;
            if (handlerActivity != null) {
                handlerActivity.handleMessage(msg);
            }
        }

        @Override
        protected final boolean isDeferrable(Message msg) {
            // Returns true for every message, so PausableHandler treats all of them as deferrable.
            return true;
        }
    }

    protected UiHandler activityHandler;

    public abstract void handleMessage(Message message);

    public void sendMessage(int what) {
        sendMessageWithBundle(what, null);
    }

    public void sendMessageWithBundle(int what, Bundle bundle) {
        Message msg = this.activityHandler.obtainMessage(what);
        if (bundle != null) {
            msg.setData(bundle);
        }
        this.activityHandler.sendMessage(msg);
    }

    public HandlerActivity() {
        this.activityHandler = new UiHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityHandler.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is attached before resume() so that messages processed once the handler
        // resumes reach this instance.
        this.activityHandler.setActivity(this);
        this.activityHandler.resume();
    }
}
