/*
 * Covers the pay top screen, the QR reader and the member QR code. It signs in as different
 * members, and each test starts with start(). start builds a fresh AppHost per member and stops
 * the previous one's server first, and the @After method stops the last one. Permission prompts
 * and confirmation dialogs are answered by hand through Robolectric shadows.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import me.dm7.barcodescanner.core.CameraPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.prilafen.tlc.tlcPointApplication.base.PayTopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.QrCodeFragment;
import jp.prilafen.tlc.tlcPointApplication.base.QrCodeReaderFragment;
import jp.prilafen.tlc.tlcPointApplication.base.TopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.WebViewFragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private AppHost host;

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * One test switches members halfway, so the previous host's server is stopped before the host
     * is replaced.
     */
    private void start(String uuid) {
        if (host != null) {
            host.server.stop();
        }
        host = new AppHost();
        host.openMain(uuid);
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(1);
    }

    // Pay top shows the balance, a tile opens its page, pay-with-points asks for the camera and opens the reader
    @Test
    public void payTop() throws Exception {
        start("uuid-0001");
        host.click(R.id.tabbtn_4);
        assertTrue(host.content() instanceof PayTopFragment);
        assertEquals("1,550", host.text(R.id.tvUsePoint));
        host.click(R.id.flSearchShopCanUse);
        assertEquals(WebViewFragment2.class, host.content().getClass());
        assertEquals("https://points.example/service/psearch", host.loadedUrl(1));
        // Location permission, an enabled GPS provider and a simulated fix must all be in place
        // before the find-shop tile is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        host.click(R.id.tabbtn_4);
        host.click(R.id.flFindShop);
        pressOk();
        // After the dialog is confirmed, the simulated fix is sent as ll=latitude,longitude, here
        // 35.5,139.25.
        assertEquals("https://points.example/service/pay/map/index?ll=35.5,139.25", host.loadedUrl(1));
        host.click(R.id.tabbtn_4);
        host.click(R.id.flPoint);
        pressOk();
        // The camera request is only recorded, so the test grants the permission and then delivers
        // the result to the activity itself.
        ShadowActivity.PermissionsRequest request = shadowOf(host.current).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle(1);
        assertTrue(host.content() instanceof QrCodeReaderFragment);

        start("uuid-0002");
        host.click(R.id.tabbtn_4);
        // This member's smaller balance is shown padded to three characters, as " 40".
        assertEquals(" 40", host.text(R.id.tvUsePoint));
        DrawerLayout drawer = (DrawerLayout) host.find(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // For this member the pay-with-points tile opens the side drawer instead of the reader,
        // while the content stays on pay top.
        host.click(R.id.flPoint);
        // Twenty steps of 50 let the drawer's slide run to its end, because isDrawerOpen only
        // turns true once it settles.
        for (int i = 0; i < 20; i++) {
            AppHost.pass(50);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(host.content() instanceof PayTopFragment);
    }

    // With the camera granted the reader starts its preview; a scanned code opens the pay input page for it
    @Test
    public void qrReader() throws Exception {
        start("uuid-0001");
        // Granting the camera before the tap lets the reader open without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.click(R.id.btn_reading_square);
        QrCodeReaderFragment reader = (QrCodeReaderFragment) host.content();
        host.idle(1);
        // The reader puts its camera preview as the first child of the scan view once it has
        // started.
        assertTrue(((ViewGroup) host.find(R.id.scanView)).getChildAt(0) instanceof CameraPreview);
        // handleResult is fed a scan result directly, and the scanned text is appended to the pay
        // input URL.
        reader.handleResult(new Result("20240401123", null, null, BarcodeFormat.QR_CODE));
        host.idle(1);
        assertEquals(WebViewFragment2.class, host.content().getClass());
        assertEquals("https://points.example/service/pay/exchange/input/20240401123", host.loadedUrl(1));
    }

    // The member QR code is generated from the card key; a tap toggles full brightness, leaving restores it
    @Test
    public void qrMemberCode() throws Exception {
        start("uuid-0001");
        host.click(R.id.top_qr_code);
        assertTrue(host.content() instanceof QrCodeFragment);
        ImageView image = (ImageView) host.find(R.id.QRCode);
        assertTrue(host.waitFor(() -> image.getVisibility() == View.VISIBLE, 10));
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The displayed bitmap is read back with ZXing's reader to check the encoded text itself,
        // not just that an image is there.
        Result code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals("M0001" + "1" + "6900000000000001", code.getText());
        Activity activity = host.current;
        float before = activity.getWindow().getAttributes().screenBrightness;
        // Each tap toggles between full brightness, 1.0, and the value before the first tap.
        host.click(R.id.QRCode_area);
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
        host.click(R.id.QRCode_area);
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0);
        // The third tap turns full brightness on again, to check that leaving the screen restores
        // the earlier value.
        host.click(R.id.QRCode_area);
        host.click(R.id.tabbtn_0);
        assertTrue(host.content() instanceof TopFragment);
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0);
    }
}
