/*
 * Robolectric tests of the launcher screen's flow: the phone-state request, the version check, the
 * device lookup, and the camera permission request that leads on to the camera screen. Each test
 * sets the device id, may start the stub server with a version, launches Authentication, then
 * plays the user's answers through Host. Between steps, Host runs the main looper so the HTTP
 * calls can finish. Progress is read from what the activity leaves behind: its last permission
 * request, the latest alert, saved preferences and started activities. stopServer frees the port
 * after every test so the next test can bind it.
 */
package com.valnerex.lifecam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.valnerex.lifecam.activity.Authentication;
import com.valnerex.lifecam.activity.NewCameraActivity;
import com.valnerex.lifecam.activity.Register;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    /**
     * The id the stub server answers as registered; the unknown-device test uses another id to
     * reach Register.
     */
    static final String REGISTERED = "9774d56d682e549c";
    /**
     * In the order Constant.checkAndRequestPermissions asks for them when none is granted. A last
     * request of length 3 is how these tests know both server checks passed.
     */
    static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private StubServer server;
    private Authentication activity;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The launcher on a device with this ANDROID_ID, the stub server holding this version (none: no server). */
    private Authentication launch(String deviceId, String serverVersion) throws Exception {
        // With null, no server is listening and calls fail to connect. The failing-server test
        // relies on this to run its own HttpServer on the same port.
        if (serverVersion != null) {
            server = new StubServer(serverVersion);
        }
        // Set before launch so it is in place whenever the activity reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        activity = Robolectric.buildActivity(Authentication.class).setup().get();
        return activity;
    }

    private void allowPhoneState() {
        // Request code 1 is the one the activity uses for its phone-state request, as the first
        // test asserts.
        Host.allow(activity, 1, Manifest.permission.READ_PHONE_STATE);
    }

    private ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; a dismissed dialog or one of another type gives null,
        // so checks for no alert still hold after a dialog closes.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenShowsDateAndAsksForPhoneStateAndDenialOnlyToasts() throws Exception {
        launch(REGISTERED, "1.0");
        TextView date = activity.findViewById(R.id.getcurrentdate);
        // The date text is expected to end in a space and the time text to begin with one. Both
        // sides use the default locale, so the day and month names match.
        String today = new SimpleDateFormat("EEE, dd-MMM-yyyy ").format(new Date());
        assertEquals(today, date.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.getcurrenttime)).getText().toString().matches(" \\d\\d:\\d\\d [AP]M"));
        Typeface title = ((TextView) activity.findViewById(R.id.id_title)).getTypeface();
        // Checks only that the title has some custom typeface, not which one.
        assertNotEquals(Typeface.DEFAULT, title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(1, lastRequest().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, lastRequest().requestedPermissions);

        // A denial shows a toast and nothing more: after idling there is no alert, and the last
        // request is still the phone-state one with code 1.
        Host.deny(activity, 1, Manifest.permission.READ_PHONE_STATE);
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
        Host.idle();
        assertNull(latestAlert());
        assertEquals(1, lastRequest().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, lastRequest().requestedPermissions);
    }

    @Test
    public void currentVersionGoesOnToTheDeviceCheck() throws Exception {
        launch(REGISTERED, "1.0");
        allowPhoneState();
        // The three-permission request comes only after both the version check and the device
        // lookup succeed.
        Host.waitFor(() -> lastRequest().requestedPermissions.length == 3);
        assertArrayEquals(CAMERA_PERMISSIONS, lastRequest().requestedPermissions);
        assertNull(latestAlert());
    }

    @Test
    public void otherVersionShowsTheUpdateDialogWhoseUpdateOpensTheStore() throws Exception {
        launch(REGISTERED, "2.0");
        allowPhoneState();
        // Server version 2.0 differs from the app's, so the update dialog appears instead of the
        // device lookup.
        Host.waitFor(() -> latestAlert() != null);
        AlertDialog update = latestAlert();
        assertEquals("New version available", text(update, android.support.v7.appcompat.R.id.alertTitle));
        // Not cancelable, so Back cannot skip the update.
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // nextScreen skips permission intents and returns the store's ACTION_VIEW intent for the
        // app's own package.
        Intent store = Host.nextScreen(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valnerex.lifecam", store.getDataString());
        // The last request still has one permission: the camera permissions were never asked for,
        // so the flow stopped at the update.
        assertEquals(1, lastRequest().requestedPermissions.length);
    }

    @Test
    public void offlineShowsTheNetworkAlertWhoseRetryChecksAgain() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so connectivity can be restored later in the same test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(REGISTERED, "1.0");
        allowPhoneState();
        // No waiting is needed: the offline alert is already showing when the permission answer
        // returns, before any network call.
        AlertDialog offline = latestAlert();
        assertEquals(activity.getString(R.string.str_networktitlemessage), text(offline, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.str_networkmessage), text(offline, android.R.id.message));

        // Retry while still offline shows a fresh alert, a different object from the first one.
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(latestAlert() != offline && latestAlert() != null);

        // Once the network is back, Retry goes through both checks to the camera permission
        // request.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.waitFor(() -> lastRequest().requestedPermissions.length == 3);
    }

    @Test
    public void registeredDeviceIsSavedAndAllowOpensTheCameraScreen() throws Exception {
        launch(REGISTERED, "1.0");
        allowPhoneState();
        Host.waitFor(() -> lastRequest().requestedPermissions.length == 3);
        // "apreference" holds the device id under "imei", together with the employee fields from
        // the stub server's EmployeeInfo.
        SharedPreferences prefs = activity.getSharedPreferences("apreference", Context.MODE_PRIVATE);
        assertEquals(REGISTERED, prefs.getString("imei", null));
        assertEquals("EMP-0042", prefs.getString("EmployeeId", null));
        assertEquals("Asha Verma", prefs.getString("EmployeeName", null));
        assertEquals("18:00", prefs.getString("ShiftOut", null));
        assertEquals("Present", prefs.getString("Status", null));
        // Nothing has started yet: the camera screen opens only after the camera permissions are
        // granted.
        assertNull(Host.nextScreen(activity));

        // Uses whatever request code the activity chose, so this test does not depend on its
        // value.
        Host.allow(activity, lastRequest().requestCode, CAMERA_PERMISSIONS);
        Host.waitFor(() -> activity.isFinishing());
        assertEquals(NewCameraActivity.class.getName(), Host.nextScreen(activity).getComponent().getClassName());
        assertTrue(Authentication.isPermission);
        // Exactly one activity was started, so a second nextScreen gives null.
        assertNull(Host.nextScreen(activity));
    }

    @Test
    public void serverDownShowsTryAgainWhichChecksAgain() throws Exception {
        // With no server the connection fails: the progress bar becomes INVISIBLE and Try again
        // becomes VISIBLE.
        launch(REGISTERED, null);
        allowPhoneState();
        View tryAgain = activity.findViewById(R.id.id_tryagain);
        Host.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // The server starts only now, so the retry is the first call to reach it.
        server = new StubServer("1.0");
        tryAgain.performClick();
        // The progress bar shows at once on click, before any answer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        Host.waitFor(() -> lastRequest().requestedPermissions.length == 3);
        // After success, Try again is GONE, not INVISIBLE.
        assertEquals(View.GONE, tryAgain.getVisibility());
    }

    @Test
    public void aServerErrorOnEitherCheckShowsTryAgain() throws Exception {
        List<String> asked = new ArrayList<>();
        // A server of its own on StubServer's port sends HTTP 500 for every request, except
        // /api/version from the second request on. The 500 replies still carry a body that would
        // otherwise pass.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.PORT), 0);
        failing.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // Trace: the first /api/version is request 1 and gets 500, so Try again shows. After
            // the click, /api/version is request 2 and gets 200. /api/employee is request 3 and
            // gets 500, so Try again shows again.
            boolean versionPasses = asked.size() > 1 && exchange.getRequestURI().getPath().equals("/api/version");
            byte[] body = "{\"result\":\"success\"}".getBytes();
            exchange.sendResponseHeaders(versionPasses ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            launch(REGISTERED, null);
            allowPhoneState();
            View tryAgain = activity.findViewById(R.id.id_tryagain);
            Host.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

            tryAgain.performClick();
            Host.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
            // A 500 on the version check stops the flow before the device lookup, and a 500 on the
            // lookup also ends at Try again.
            assertEquals(Arrays.asList("/api/version", "/api/version", "/api/employee"), asked);
        } finally {
            // stop(0) closes at once, so the port is free for the next test.
            failing.stop(0);
        }
    }

    @Test
    public void unknownDeviceOpensRegisterWithItsId() throws Exception {
        // An id the stub server does not register gets IsValid false, so the activity finishes and
        // opens Register.
        launch("0000unknown0000", "1.0");
        allowPhoneState();
        Host.waitFor(() -> activity.isFinishing());
        Intent next = Host.nextScreen(activity);
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        // Building Register from that very intent checks that the id travels in its extra.
        Register register = Robolectric.buildActivity(Register.class, next).setup().get();
        assertEquals("0000unknown0000", ((TextView) register.findViewById(R.id.id_device_id)).getText().toString());
    }
}
