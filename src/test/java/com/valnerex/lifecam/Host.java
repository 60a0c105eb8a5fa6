/*
 * Helpers that act for the device and the user in the tests and in Start. They grant or deny
 * permissions and hand the answer to the activity, find the next real screen an activity started,
 * and inject GPS fixes. They also advance the main looper in small steps with real sleeps in
 * between, so background HTTP calls can complete while the app's timers and callbacks run.
 */
package com.valnerex.lifecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The host's part, as the device does it: the user's Allow on a permission request, and time
 * passing on the main thread while the stub server answers.
 */
public class Host {

    public static void allow(Activity activity, int requestCode, String... permissions) {
        // Granted at the application level first, so ContextCompat.checkSelfPermission agrees with
        // the answer the activity then receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        answer(activity, requestCode, PackageManager.PERMISSION_GRANTED, permissions);
    }

    public static void deny(Activity activity, int requestCode, String... permissions) {
        // Changes no grant, so permissions granted earlier stay granted.
        answer(activity, requestCode, PackageManager.PERMISSION_DENIED, permissions);
    }

    /** The permission dialog's answer, handed back as the system does (Robolectric does not). */
    private static void answer(Activity activity, int requestCode, int result, String... permissions) {
        // Every listed permission gets the same result; one answer cannot allow some permissions
        // and deny others.
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Calls Activity's non-public dispatchRequestPermissionsResult by reflection, with the
        // extras layout the system uses. The activity's onRequestPermissionsResult then runs with
        // this request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, data));
    }

    /** The next screen the activity started, past the permission dialogs. */
    public static Intent nextScreen(Activity activity) {
        Intent intent;
        // Permission requests are also recorded as started activities with
        // ACTION_REQUEST_PERMISSIONS, and each one is consumed and skipped. Each call removes what
        // it returns, so a second call gives the following screen, or null when none is left.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for this long of its time, while the servers answer. */
    public static void run(int millis) throws InterruptedException {
        // Takes millis/50 steps, rounded down: run(50) is one step, run(1500) is thirty and
        // run(40) is none. Each step moves looper time 50 ms and sleeps 20 ms of real time for
        // other threads.
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, 50 ms of its time at a step, until the condition holds (at most 20 s of it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 tries of run(50) are 20 s of looper time but about 8 s of real sleep. The condition
        // is checked once more after the loop, so success on the last step still passes.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            run(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** A GPS fix at this place, as the device's receiver gives it. */
    public static void gpsFix(double latitude, double longitude, boolean mock) {
        // Accuracy, wall-clock time and elapsed-realtime are all set, as a receiver's fix carries
        // them. The mock flag marks the fix as coming from a mock provider, which the camera
        // screen answers with its mock alert.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        // Delivered to the listeners registered for GPS on the application's LocationManager.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }
}
