/*
 * Test rule that prepares the app for each Robolectric test. Building one starts a stub member API
 * server, writes its URLs to system properties and resets the app's singletons. Tests then sign a
 * member in through the real API call, build or launch activities, and step the main looper with
 * idle, waitFor or pass while the stub answers on other threads. The field current holds the
 * activity built last; content, find, click, text and tapMenuItem all read through it, so
 * buildMain or launch must run first. withMember and withSeed change the stub's seed file only
 * while the host is being built.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amazonaws.services.sns.AmazonSNSClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.base.TopFragment;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.model.AccessToken;
import jp.prilafen.tlc.tlcPointApplication.model.AppVersionInfo;
import jp.prilafen.tlc.tlcPointApplication.model.LoginHistoryInfo;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.ConfigFetcher;
import jp.prilafen.tlc.tlcPointApplication.repository.S3ConfigClient;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.BannerLink;
import stubserver.MemberApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the start and the tests: the stub member API on loopback, the app's static state reset as
 * at a fresh start, activities started as Android starts them (each started intent is built and set up in turn), and
 * the main looper run while answers arrive.
 */
public class AppHost extends ExternalResource {
    /**
     * Created when the host is built, so every host has its own server. The URLs read in the
     * constructor come from it.
     */
    public final MemberApiServer server = MemberApiServer.start(0);
    /**
     * Set by buildMain and launch. It stays null until one of them runs, and the view lookups
     * below need it.
     */
    public Activity current;

    public AppHost() {
        // Written before resetApp and before any activity is built. A later host overwrites them
        // with its own server's URLs.
        System.setProperty("tlc.api.base", server.baseUrl());
        System.setProperty("tlc.probe.url", server.probeUrl());
        resetApp();
    }

    /** As a test's rule, the stub member API stops after the test. */
    @Override
    protected void after() {
        // Runs only when the host is a JUnit rule. Hosts built directly, as in AppStart and
        // LoginBonusTest, stop the server themselves.
        server.stop();
    }

    /**
     * A host whose stub member API starts from the stub data with one field of the member of the uuid set to the value;
     * with a null value the stub data is used as it is.
     */
    public static AppHost withMember(String uuid, String key, Object value) throws Exception {
        // withMember(uuid, null, null) is the plain host; LoginBonusTest's openTop(null, null)
        // relies on this.
        if (value == null) {
            return new AppHost();
        }
        JSONObject data = new JSONObject(seed());
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            // Every member whose Uuid matches is changed. With no match the data is passed on
            // unchanged and no error is raised. The value can be any JSON value, for example the
            // array [1, 2, 3, 4].
            if (members.getJSONObject(i).getString("Uuid").equals(uuid)) {
                members.getJSONObject(i).put(key, value);
            }
        }
        return withSeed(data.toString());
    }

    /** The stub member API's seed data. */
    public static String seed() throws Exception {
        // The default path is relative to the working directory of the test run.
        return new String(Files.readAllBytes(Paths.get(System.getProperty("tlc.stub.data", "stubs/data/members.json"))),
                StandardCharsets.UTF_8);
    }

    /** A host whose stub member API starts from the given seed data. */
    public static AppHost withSeed(String data) throws Exception {
        // The current value is saved so that the finally block can put it back.
        String seed = System.getProperty("tlc.stub.data", "stubs/data/members.json");
        File file = File.createTempFile("members", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // The property points at the temporary file only while the constructor, and with it the
        // stub server, is starting.
        System.setProperty("tlc.stub.data", file.getPath());
        try {
            return new AppHost();
        } finally {
            // Restored even when building the host fails, so later hosts read the usual seed file
            // again.
            System.setProperty("tlc.stub.data", seed);
        }
    }

    /**
     * Robolectric keeps static state from one test to the next, so it is set back as at a fresh start: no tokens, no
     * member (nothing stored, empty fields), empty point, checkpoint, version and URL-rule state with no listeners, no
     * session checkpoints, no config fetch in progress, no error dialog, no pending banner link, and no subscriptions
     * in the SNS stand-in.
     */
    private static void resetApp() {
        Context app = RuntimeEnvironment.getApplication();
        TokenManager.getInstance().clear();
        AppDataManager data = AppDataManager.getInstance();
        data.setUpdateListener(null);
        data.setSettingListener(null);
        data.setMemberCard(new MemberCard());
        data.getMemberCard().clearPreferences();
        data.setPointInfo(new PointInfo());
        data.setSessionCheckPoint(new LoginHistoryInfo());
        data.setVersionInfo(new AppVersionInfo());
        data.setBrowserUrls(new ScreenUrlRules());
        AppPreferences.SessionCheckPointStore.clearSessionCheckPoints();
        ConfigFetcher.getInstance(app).inProgress = false;
        S3ConfigClient.getInstance(app).inProgress = false;
        ErrorDialogs.dismissCurrent();
        BannerLink.setBannerUrl(null);
        AmazonSNSClient sns = new AmazonSNSClient(null);
        // The keys are copied into a new list before the loop, so unsubscribe can change the
        // subscriptions map without disturbing the iteration.
        for (String arn : new ArrayList<>(AmazonSNSClient.subscriptions().keySet())) {
            sns.unsubscribe(arn);
        }
    }

    /** Signs a stub member in as the login screen does, and marks the terms and the tutorial as done. */
    public void signIn(String uuid) {
        // Holds either [AccessToken, MemberCard] or [code, message], whichever callback answers.
        // The atomic reference lets an answer set on another thread be seen by this loop.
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
        // waitFor steps the main looper, so a callback posted there can run. An error answer holds
        // an Integer and a String, so the cast below throws ClassCastException and the test stops
        // at that point.
        waitFor(() -> result.get() != null, 10);
        TokenManager.getInstance().saveTokens((AccessToken) result.get()[0]);
        AppDataManager.getInstance().setMemberCard((MemberCard) result.get()[1]);
        AppPreferences.setLastLoggedInUser(((MemberCard) result.get()[1]).membersId);
        AppPreferences.setShowTermOfService(false);
        // The tutorial flag is written straight under its key. commit stores it at once, before
        // any activity is built.
        AppPreferences.getEditor().putBoolean("PREF_KEY_TUTORIAL_SHOWN", true).commit();
    }

    /** Builds MainActivity as Android starts it and makes it the current activity. */
    public MainActivity buildMain() {
        // setup takes the activity through create, start, postCreate, resume and visible, as a
        // real start would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        current = main;
        return main;
    }

    /** Signs the member in, builds MainActivity and waits for the top screen with the member's point info. */
    public MainActivity openMain(String uuid) {
        signIn(uuid);
        MainActivity main = buildMain();
        // The point info fields were emptied by resetApp, so they are non-empty only once the top
        // screen has loaded this member's data. The assertion fails after 10 seconds otherwise.
        assertTrue(waitFor(() -> content() instanceof TopFragment
                && !AppDataManager.getInstance().getPointInfo().nameKanji.isEmpty()
                && !AppDataManager.getInstance().getPointInfo().membersExchangeStatus.isEmpty(), 10));
        return main;
    }

    /** Starts the activity of the intent and then every activity it starts, until none is started. */
    public Activity launch(Intent intent) throws ClassNotFoundException {
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
            // Three seconds of looper time let delayed steps, such as a splash screen's, start
            // their next activity before it is looked for.
            idle(3);
            // For example, LoginActivity starting MainActivity is followed into MainActivity. The
            // loop ends when an activity starts no activity of this app.
            intent = nextActivity(current);
        }
        return current;
    }

    /** The next activity of this app that the activity started; other intents (permission requests, browsers) pass. */
    public static Intent nextActivity(Activity activity) {
        Intent intent;
        // Intents with no component are taken off the queue and dropped. The empty loop body is
        // the point: it skips past them.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    /** The next intent the activity started, whatever it starts (custom tabs and other apps too), or null. */
    public static Intent nextStarted(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Passes the given seconds of time on the main looper, running what answers arrive meanwhile. */
    public void idle(int seconds) {
        // Runs seconds * 10 rounds of 100 ms. idle(3), for example, gives 30 rounds: 3 s of looper
        // time and about 600 ms of real sleep, in which the stub server's threads can answer.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    /**
     * Checks the condition before each step, so a condition already true returns at once. On
     * timeout it gives false instead of throwing, and callers must assert the result themselves.
     */
    public boolean waitFor(BooleanSupplier condition, int seconds) {
        // The deadline uses wall-clock time. Each round moves the looper 50 ms and sleeps 20 ms,
        // so looper time runs ahead of real time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(20);
        }
        return true;
    }

    /** Runs what is due on the main looper in the given milliseconds, without waiting for answers. */
    public static void pass(long millis) {
        // Does not sleep, so answers still on their way from other threads are not waited for.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Taps the view and lets 400 ms pass on the main looper. */
    public static void tap(View view) {
        view.performClick();
        pass(400);
    }

    public Fragment content() {
        // Needs current to be a FragmentActivity. The result is null when nothing is in the
        // content container.
        return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The view with the id on the shown screen: in the content if it is there, else in the current activity. */
    public View find(int id) {
        // content() and its view must exist. An id present in both places resolves to the
        // fragment's view first.
        View view = content().getView().findViewById(id);
        return view != null ? view : current.findViewById(id);
    }

    /** Taps the view with the id on the shown screen, with a second of time before and after. */
    public void click(int id) {
        // A second of looper time lets pending work settle before the click, and another second
        // lets its results run.
        idle(1);
        find(id).performClick();
        idle(1);
    }

    /** The text of the text view with the id on the shown screen. */
    public String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** The text of the text view with the id under a view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the side menu of the current activity with its footer tab and taps the menu item. */
    public void tapMenuItem(int item) {
        current.findViewById(R.id.tabbtn_3).performClick();
        // A second passes so the menu can open before the item is tapped.
        idle(1);
        current.findViewById(item).performClick();
    }

    /** After the given seconds, the page the content's web view loaded last, from its login-by-token redirect. */
    public String loadedUrl(int seconds) {
        idle(seconds);
        WebView web = content().getView().findViewById(R.id.webViewId);
        // Returns only the redirect query parameter of the last URL loaded, or null when that URL
        // has none.
        return Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("redirect");
    }

    public static SharedPreferences prefs() {
        return AppPreferences.getPreferences();
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so no text beneath it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Any TextView subclass, a button for example, counts, but empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in child order, so the list follows the layout
            // order.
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
            // The interrupt flag is set again. Later sleeps then return at once, and the waits run
            // without real pauses.
            Thread.currentThread().interrupt();
        }
    }
}
