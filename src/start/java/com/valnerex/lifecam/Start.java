/*
 * Drives the real app end to end under Robolectric against the stub server. Each pass of the loop
 * lets the main looper run, records the current screen, then takes exactly one host action in
 * priority order. It first answers a new permission request; otherwise it follows an activity the
 * app started; otherwise it delivers one GPS fix once the app has asked for GPS updates. When none
 * of these applies, or after ten screens, the loop stops and the server is shut down in finally.
 */
package com.valnerex.lifecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Starts the app as a user does, on Robolectric as its host: the stub server runs, the manifest's
 * launcher activity is launched, and the host does only a device's part (the device's id, Allow
 * on each permission dialog, a GPS fix and the geocoder's address). Each screen reached is printed
 * with the texts it shows and written as target/start-N-Screen.png. Not one of the tests: README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String DEVICE_ID = "9774d56d682e549c";
    static final String ADDRESS = "Marine Drive, Mumbai 400020";

    @Test
    public void start() throws Exception {
        // "1.0" is the version AuthenticationTest shows passing the version check, so the run goes
        // past the update dialog.
        StubServer server = new StubServer("1.0");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The same id as AuthenticationTest.REGISTERED, which the stub server answers as
            // registered, so the run reaches the camera screen rather than Register.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
            // The address the app's geocoder lookup will return for the fix delivered later.
            ShadowDeviceGeocoder.address = ADDRESS;
            LocationManager gps = app.getSystemService(LocationManager.class);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(launch);
            // Remembers the request already allowed, so the same request seen again on a later
            // pass is not answered twice. It is cleared when a new activity starts, because that
            // activity makes its own requests.
            ShadowActivity.PermissionsRequest answered = null;
            boolean fixed = false;
            // Ten passes bound the run even if every pass keeps finding something to do.
            for (int screen = 1; screen <= 10; screen++) {
                // Runs 30 steps of 50 ms looper time, each followed by a 20 ms real sleep: 1.5 s
                // for the app and about 0.6 s of wall time for HTTP answers on other threads.
                Host.run(1500);
                show(screen, activity);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                Intent next = Host.nextScreen(activity);
                // Compared by reference: an answered request is still returned on later passes and
                // must not be answered again.
                if (request != null && request != answered) {
                    System.out.println("  host: Allow " + String.join(", ", request.requestedPermissions));
                    answered = request;
                    Host.allow(activity, request.requestCode, request.requestedPermissions);
                } else if (next != null) {
                    // The previous activity is left as it is and is no longer looked at.
                    activity = launch(next);
                    answered = null;
                } else if (!fixed && !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) {
                    System.out.println("  host: GPS fix at 19.0760, 72.8777");
                    Host.gpsFix(19.0760, 72.8777, false);
                    fixed = true;
                } else {
                    break;
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Resolves the class named by the intent's component and takes it through create, start and
     * resume with that intent, so extras such as DeviceId arrive. An implicit intent, such as a
     * store link, has no component, and getComponent returns null here.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Texts come from the activity's window and, while it shows, the latest dialog, after a
     * "[dialog]" marker. The PNG draws only the activity's window, never the dialog.
     */
    private static void show(int screen, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        collect(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen " + screen + ": " + name + (activity.isFinishing() ? " (finishing)" : "") + ": " + String.join(" | ", texts));
        // Sized to the decor view as laid out. The target directory must already exist, or
        // FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + screen + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  " + png);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view and its whole subtree are skipped, so only text the user can see is
        // printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
