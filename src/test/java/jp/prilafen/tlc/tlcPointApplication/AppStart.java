/*
 * Test run that starts the app from its launcher intent and reports where it ends up. AppHost
 * follows every activity the launch starts, and then the screen reached is printed: the activity,
 * the fragment in the content container, any web view URL and the visible texts. The window is
 * then drawn at 720x1280 into a PNG. A member id given as a system property is signed in before
 * the launch.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import jp.prilafen.tlc.tlcPointApplication.Activity.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as Android's launcher does, with the stub member API on loopback, lets the splash pass
 * and prints the screen reached and its texts, and writes target/start.png. With -Dmember=uuid-0001 a stub member is
 * signed in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // An empty value, the default, means no member is signed in first.
        String member = System.getProperty("member", "");
        if (!member.isEmpty()) {
            host.signIn(member);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.prilafen.tlc.tlcPointApplication", LoginActivity.class.getName());
        Activity activity = host.launch(launcher);
        // Three more seconds let screens that load after the last activity start finish before
        // anything is read.
        host.idle(3);
        Fragment screen = host.content();
        View root = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        System.out.println("Screen: " + (screen == null ? "-" : screen.getClass().getSimpleName()));
        WebView web = root.findViewById(R.id.webViewId);
        if (web != null) {
            System.out.println("Web view: " + shadowOf(web).getLastLoadedUrl());
        }
        System.out.println("Texts: " + AppHost.texts(root));

        // The decor view is measured and laid out by hand at exactly 720x1280. Without this step
        // it may have no size and would draw nothing into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; if it does not, FileOutputStream throws and no
        // picture is written.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
        // The host is not used as a JUnit rule, so its server is stopped here.
        host.server.stop();
    }
}
