/*
 * Checks under Robolectric that both ways the app starts end in a request to start
 * BatteryCheckService. The launcher intent is resolved from the package manager and opens
 * BatteryCheckStart, which must finish at once. A BOOT_COMPLETED broadcast reaches the receiver
 * declared in the manifest. Each test reads the next started service from the shadow application.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's two starts: the launcher icon and boot. The launch test is the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchStartsServiceAndFinishes() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry resolves to any activity other than
        // BatteryCheckStart.
        assertEquals(BatteryCheckStart.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(BatteryCheckStart.class, launch).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(BatteryCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootCompletedStartsServiceThroughManifest() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is posted to the main looper, so it must be idled before a service
        // start can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BatteryCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
