package jp.prilafen.tlc.tlcPointApplication;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.model.AccessToken;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import stubserver.MemberApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the start and the tests: the stub member API on loopback, activities started as Android
 * starts them (each started intent is built and set up in turn), and the main looper run while answers arrive.
 */
public class AppHost {
    public final MemberApiServer server = MemberApiServer.start(0);
    public Activity current;

    public AppHost() {
        System.setProperty("tlc.api.base", server.baseUrl());
        System.setProperty("tlc.probe.url", server.probeUrl());
    }

    /** Signs a stub member in as the login screen does, and marks the terms and the tutorial as done. */
    public void signIn(String uuid) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        TlcApi.loginWithUuid(uuid, new TlcApi.AuthCallback() {
            @Override
            public void onSuccess(AccessToken accessToken, MemberCard memberCard) {
                result.set(new Object[]{accessToken, memberCard});
            }

            @Override
            public void onError(int code, String message) {
                result.set(new Object[]{code, message});
            }
        });
        waitFor(() -> result.get() != null, 10);
        TokenManager.getInstance().saveTokens((AccessToken) result.get()[0]);
        AppDataManager.getInstance().setAppSettings((MemberCard) result.get()[1]);
        AppPreferences.setLastLoggedInUser(((MemberCard) result.get()[1]).membersId);
        AppPreferences.setShowTermOfService(false);
        AppPreferences.getEditor().putBoolean("PREF_KEY_TUTORIAL_SHOWN", true).commit();
    }

    /** Starts the activity of the intent and then every activity it starts, until none is started. */
    public Activity launch(Intent intent) throws ClassNotFoundException {
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
            idle(3);
            intent = nextActivity(current);
        }
        return current;
    }

    /** The next activity of this app that the activity started; other intents (permission requests, browsers) pass. */
    public static Intent nextActivity(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    /** Passes the given seconds of time on the main looper, running what answers arrive meanwhile. */
    public void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    public boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(20);
        }
        return true;
    }

    public Fragment content() {
        return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
