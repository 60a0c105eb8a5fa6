/*
 * Robolectric tests of the camera screen, each opening a fresh NewCameraActivity and driving it
 * the way a user and a device would. setUp starts the stub server, grants the three camera
 * permissions and sets the geocoder's address, and a test may undo one of these to reach an error
 * case. Touch input goes through real MotionEvents dispatched to the CameraView, and Host supplies
 * GPS fixes and looper time. Results are read from views, drawable resource ids, the "cpreference"
 * preferences, dialogs, files written and activities started.
 */
package com.valnerex.lifecam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.cameraview.CameraView;
import com.valnerex.lifecam.activity.NewCameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewCameraActivityTest {

    private StubServer server;
    private NewCameraActivity activity;
    /**
     * The CameraView of the activity most recently opened; each call to open replaces it.
     */
    private CameraView camera;

    @Before
    public void setUp() throws Exception {
        server = new StubServer("1.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AuthenticationTest.CAMERA_PERMISSIONS);
        ShadowDeviceGeocoder.address = "Marine Drive, Mumbai";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private NewCameraActivity open() {
        activity = Robolectric.buildActivity(NewCameraActivity.class).setup().get();
        camera = activity.findViewById(R.id.camera);
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int icon(int id) {
        // Reads back which drawable resource the ImageView was built from, so icons compare by
        // resource id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences saved() {
        // "cpreference" holds the screen's own settings: CheckCamera for the facing and CheckFlash
        // for the flash mode.
        return activity.getSharedPreferences("cpreference", Context.MODE_PRIVATE);
    }

    /** A tap, or a fling across the camera, as a finger makes it. */
    private void swipe(float dx, float dy) {
        // Sends DOWN at the view's centre, then five MOVEs and an UP over 50 ms. A 300 px move
        // therefore flings at about 6000 px/s.
        long t = SystemClock.uptimeMillis();
        float x = camera.getWidth() / 2f, y = camera.getHeight() / 2f;
        camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dx and dy both zero no MOVE is sent, so the DOWN and UP pair is a tap at the
        // centre.
        for (int i = 1; i <= 5 && (dx != 0 || dy != 0); i++) {
            camera.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        camera.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Idles so that handlers posted to the main looper run before the test checks.
        Host.idle();
    }

    private void tap() {
        swipe(0, 0);
    }

    private Dialog exitDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The exit dialog is told apart from the loading and alert dialogs by its id_message view.
        return dialog.findViewById(R.id.id_message) != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void opensTheFrontCameraOrTheSavedFacingAndFlash() throws Exception {
        open();
        assertEquals(CameraView.FACING_FRONT, camera.getFacing());
        assertEquals(R.drawable.ic_flash_off, icon(R.id.id_flash_img));
        assertEquals(View.VISIBLE, visibility(R.id.id_screenshot_ll));
        assertEquals(View.GONE, visibility(R.id.id_dialog));

        // Saved values are read on the next open: CheckCamera "1" opens the back camera and
        // CheckFlash "2" shows the flash-on icon.
        saved().edit().putString("CheckCamera", "1").putString("CheckFlash", "2").commit();
        open();
        assertEquals(CameraView.FACING_BACK, camera.getFacing());
        assertEquals(R.drawable.ic_flash_on, icon(R.id.id_flash_img));
    }

    @Test
    public void opensBeforeThePermissionsAreGrantedAndAsksForThem() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AuthenticationTest.CAMERA_PERMISSIONS);
        open();
        // Read raw rather than through Host.nextScreen, which would skip the permission intent
        // this test looks for.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(AuthenticationTest.CAMERA_PERMISSIONS, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void offlineShowsTheServersErrorPanel() {
        // With no active network, the error panel replaces the screenshot area.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        assertEquals(View.VISIBLE, visibility(R.id.id_dialog));
        assertEquals(View.GONE, visibility(R.id.id_screenshot_ll));
        assertEquals("Our Servers are Inaccessible", text(R.id.issue_title));
        assertEquals(activity.getString(R.string.inaccessible_internet), text(R.id.issue_body));
    }

    @Test
    public void gpsOffShowsTheLocationErrorPanel() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        assertEquals(View.VISIBLE, visibility(R.id.id_dialog));
        assertEquals("We cannot identify your location.", text(R.id.issue_title));
        assertEquals(activity.getString(R.string.inaccessible_location), text(R.id.issue_body));
        // The location problem shows only in the panel, not as a dialog as well.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFixFillsAddressServerTimeAndTheWeatherOfItsPlace() throws Exception {
        open();
        // A non-mock fix leads to geocoding, the server time and the weather call, and waitFor
        // covers the HTTP round trips.
        Host.gpsFix(19.07, 72.88, false);
        Host.waitFor(() -> text(R.id.weathertext).length() > 0 && text(R.id.getcurrenttime).length() > 0);
        assertEquals("Marine Drive, Mumbai", text(R.id.id_location));
        // The date and time formats match the two halves of Constant.getDate's output.
        assertTrue(text(R.id.getcurrentdate).matches("\\w{3}, \\d\\d \\w{3} \\d{4}"));
        assertTrue(text(R.id.getcurrenttime).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("haze", text(R.id.weatherdisptext));
        assertEquals("30\u00B0C", text(R.id.weathertext));
        Host.waitFor(() -> ((ImageView) activity.findViewById(R.id.weathericon)).getDrawable() != null);

        // Updates come at most every 100 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // The second place gets different stub weather, which shows the request used the new fix's
        // coordinates.
        Host.gpsFix(51.5, -0.12, false);
        Host.waitFor(() -> text(R.id.weatherdisptext).equals("light rain"));
        assertEquals("11.5\u00B0C", text(R.id.weathertext));
    }

    @Test
    public void aMockFixRaisesTheMockAlert() throws Exception {
        open();
        // A fix flagged as mock raises the alert on the next idle.
        Host.gpsFix(19.07, 72.88, true);
        Host.idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Mock Location Found!", ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.mock_gps_alert), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void swipesSwitchTheCameraAndCycleTheFlash() {
        open();
        // Negative dy is an upward swipe, which switches to the back camera and saves "1". The
        // downward swipe returns to the front camera and saves "0".
        swipe(0, -300);
        assertEquals(CameraView.FACING_BACK, camera.getFacing());
        assertEquals("1", saved().getString("CheckCamera", null));
        swipe(0, 300);
        assertEquals(CameraView.FACING_FRONT, camera.getFacing());
        assertEquals("0", saved().getString("CheckCamera", null));

        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto};
        for (int i = 0; i < 3; i++) {
            // Three left swipes save (i+1)%3, that is 1, 2 and 0, while the icon goes off, on,
            // auto.
            swipe(-300, 0);
            assertEquals(icons[i], icon(R.id.id_flash_img));
            assertEquals(String.valueOf((i + 1) % 3), saved().getString("CheckFlash", null));
        }
        // Switching the camera and cycling the flash leave the camera view visible.
        assertEquals(View.VISIBLE, camera.getVisibility());
    }

    @Test
    public void backOrASwipeRightAsksBeforeExit() {
        open();
        // Back and a right swipe both open the exit dialog; the two messages differ only in the
        // case of "Exit".
        activity.onBackPressed();
        Dialog dialog = exitDialog();
        assertEquals("Are you sure to Exit?", ((TextView) dialog.findViewById(R.id.id_message)).getText().toString());
        // Cancel dismisses the dialog without finishing; OK on the second dialog finishes the
        // activity.
        dialog.findViewById(R.id.id_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        swipe(300, 0);
        dialog = exitDialog();
        assertEquals("Are you sure to exit?", ((TextView) dialog.findViewById(R.id.id_message)).getText().toString());
        dialog.findViewById(R.id.id_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapBeforeTheAddressShowsLoading() throws Exception {
        // An empty address leaves the location unresolved, so a tap shows a loading dialog that
        // cannot be cancelled, and the camera stays up.
        ShadowDeviceGeocoder.address = "";
        open();
        Host.gpsFix(19.07, 72.88, false);
        Host.waitFor(() -> text(R.id.getcurrenttime).length() > 0);
        // The loading dialog already exists, hidden, before the tap; the tap only shows it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
        tap();
        assertTrue(loading.isShowing());
        assertFalse(shadowOf(loading).isCancelable());
        assertEquals(View.VISIBLE, camera.getVisibility());
    }

    @Test
    public void aTapTakesAndStampsThePhotoThenRestarts() throws Exception {
        open();
        Host.gpsFix(19.07, 72.88, false);
        Host.waitFor(() -> text(R.id.getcurrenttime).length() > 0);
        // A tap once the time has loaded takes the photo, after which the activity finishes and
        // starts itself again.
        tap();
        Host.waitFor(() -> activity.isFinishing());

        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Two working files go to the app's Pictures folder. One JPEG named with eight digits, an
        // underscore and six digits goes under LifeCam on external storage.
        assertTrue(new File(pictures, "picture.jpg").length() > 0);
        assertTrue(new File(pictures, "lifecam.png").length() > 0);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "LifeCam").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("LifeCam-\\d{8}_\\d{6}\\.jpg"));
        Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.camera_preview)).getDrawable()).getBitmap();
        // The preview is one eighth of the camera width, rounded up, and taller than it is wide. A
        // 1080 px view gives 135, a 1081 px one 136.
        assertEquals((camera.getWidth() + 7) / 8, preview.getWidth());
        assertTrue(preview.getHeight() > preview.getWidth());
        assertEquals(NewCameraActivity.class.getName(), Host.nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void refreshRestartsTheScreen() {
        open();
        // Refresh starts a new NewCameraActivity and finishes this one.
        activity.findViewById(R.id.id_refresh).performClick();
        assertEquals(NewCameraActivity.class.getName(), Host.nextScreen(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
