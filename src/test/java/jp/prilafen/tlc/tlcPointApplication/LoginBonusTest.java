/*
 * Robolectric tests of the login bonus stamp screen. Each test seeds the stub member API with
 * changed member data, signs a member in and opens the top screen. It then taps the bonus button
 * and follows the activities that start. Stamps are checked by drawing the sheet to a bitmap and
 * sampling 20 cells by colour.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.PointStampActivity;
import jp.prilafen.tlc.tlcPointApplication.base.FirstLoginBonusFragment;
import jp.prilafen.tlc.tlcPointApplication.base.LoginBonusSheetFragment;
import jp.prilafen.tlc.tlcPointApplication.base.TopFragment;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginBonusTest {
    private final List<AppHost> hosts = new ArrayList<>();
    private AppHost host;

    @After
    public void stop() {
        for (AppHost h : hosts) {
            h.server.stop();
        }
    }

    // The first bonus of the day plays the first-login animation, then the sheet stamps day 4
    @Test
    public void bonusButtonShowsFirstLoginAnimationThenStampSheet() throws Exception {
        // The stub data is used unchanged for uuid-0001.
        openTop(null, null);
        Intent stamp = tapBonus();
        // The default is false, so a missing extra fails this assertion.
        assertTrue(stamp.getBooleanExtra("PARAM_IS_NEED_ANIMATION", false));
        host.launch(stamp);
        assertTrue(host.content() instanceof FirstLoginBonusFragment);
        host.idle(1);
        host.current.findViewById(R.id.image).performClick();
        host.idle(1);
        assertTrue(host.content() instanceof LoginBonusSheetFragment);
        assertEquals("SSS.................", stamps());
        host.idle(1);
        // Day 4 gets no column bonus, so the bonus animation stays hidden between the two samples.
        assertEquals(View.INVISIBLE, host.current.findViewById(R.id.bonus_animation).getVisibility());
        host.idle(1);
        assertEquals("SSSS................", stamps());
        host.current.findViewById(R.id.back_button).performClick();
        assertTrue(host.current.isFinishing());
        // Going back finishes the stamp activity and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), AppHost.nextActivity(host.current).getComponent().getClassName());
    }

    // Day 5 fills the 5-pt column with its bonus; a second look that day does not animate; "09" opens nothing
    @Test
    public void loginBonusDaysAndFifthColumnBonus() throws Exception {
        // The member's LoginDaysAgo becomes [1, 2, 3, 4] before the stub server starts.
        openTop("LoginDaysAgo", new JSONArray("[1, 2, 3, 4]"));
        host.launch(tapBonus());
        host.idle(1);
        host.current.findViewById(R.id.image).performClick();
        host.idle(1);
        assertEquals("SSSS................", stamps());
        View bonus = host.current.findViewById(R.id.bonus_animation);
        // The bonus animation must first show, within 5 seconds, and then hide, within 10, before
        // the fifth cell is sampled as 'B'.
        assertTrue(host.waitFor(() -> bonus.getVisibility() == View.VISIBLE, 5));
        assertTrue(host.waitFor(() -> bonus.getVisibility() == View.INVISIBLE, 10));
        assertEquals("SSSSB...............", stamps());

        host.current.findViewById(R.id.back_button).performClick();
        // MainActivity is started again, so the same day's second tap is checked in a fresh top
        // screen.
        host.launch(AppHost.nextActivity(host.current));
        Intent again = tapBonus();
        // The default is true here, so only an extra explicitly set to false passes.
        assertFalse(again.getBooleanExtra("PARAM_IS_NEED_ANIMATION", true));
        host.launch(again);
        assertTrue(host.content() instanceof LoginBonusSheetFragment);
        assertEquals("SSSSB...............", stamps());
        host.idle(2);
        assertEquals(View.INVISIBLE, host.current.findViewById(R.id.animation).getVisibility());
        assertEquals("SSSSB...............", stamps());

        // A new host with an empty LoginId for the member. openTop also resets the app state
        // again.
        openTop("LoginId", "");
        // The button is tapped directly because tapBonus would assert that the activity finishes.
        host.current.findViewById(R.id.btn_bonus).performClick();
        host.idle(2);
        // nextActivity gives null both when nothing was started and when only intents without a
        // component were.
        assertNull(AppHost.nextActivity(host.current));
        assertTrue(host.content() instanceof TopFragment);
        // No SessionCheckPoint preference was stored by the tap.
        assertNull(AppPreferences.getPreferences().getString("SessionCheckPoint", null));
    }

    private void openTop(String key, Object value) throws Exception {
        host = AppHost.withMember("uuid-0001", key, value);
        hosts.add(host);
        host.signIn("uuid-0001");
        // Written after signIn and before the launch, so MainActivity reads it when it starts.
        AppPreferences.setShowIntro(true);
        host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(host.waitFor(() -> host.content() instanceof TopFragment, 10));
        host.idle(1);
    }

    private Intent tapBonus() {
        host.current.findViewById(R.id.btn_bonus).performClick();
        // The top activity finishes when it opens the stamp screen, so waiting for isFinishing
        // means the next intent has been started.
        assertTrue(host.waitFor(() -> host.current.isFinishing(), 10));
        Intent intent = AppHost.nextActivity(host.current);
        assertEquals(PointStampActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String stamps() {
        View base = host.current.findViewById(R.id.bonus_sheet_base);
        View sheet = host.current.findViewById(R.id.bonus_sheet);
        // base must already be laid out; a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        base.draw(new Canvas(bitmap));
        // Cell centres in a 492 by 534 grid, scaled to the sheet's real size. Index i reads column
        // i % 5 of row i / 5, so i = 4 is the fifth column of the first row.
        float[] xs = {48f, 147f, 245f, 343f, 440f};
        float[] ys = {80f, 210f, 346f, 480f};
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            int pixel = bitmap.getPixel((int) (sheet.getWidth() * xs[i % 5] / 492), (int) (sheet.getHeight() * ys[i / 5] / 534));
            int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
            // Colour is judged by the spread between the strongest and the weakest channel. White,
            // grey and black, such as (200, 200, 200), have a spread of 0 and read as '.'.
            boolean colored = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 80;
            // A strong green decides between the two stamps. (60, 180, 60) has a spread of 120 and
            // green 180, so it reads as 'B'. (200, 40, 40) has a spread of 160 and green 40, so it
            // reads as 'S'.
            cells.append(!colored ? '.' : g > 120 ? 'B' : 'S');
        }
        return cells.toString();
    }
}
