/*
 * Drives BatteryCheckService's polling as a state machine. The service is created before each
 * test, then started; a test writes a state value into the file named by CHG_PULSE_STATE, sends
 * BATTERY_CHANGED with EXTRA_PLUGGED and screen broadcasts, and inspects the shadow AlarmManager.
 * A repeating alarm exists only while the screen is off and EXTRA_PLUGGED is 1. Its interval
 * follows the state read: "1" gives 2000 ms, "0" gives 60000 ms, and a missing file or another
 * value gives 1000 ms. Firing the alarm's PendingIntent runs AlarmReceiver, which replaces the
 * alarm only when the state changed.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Polling, driven as Android drives it: broadcasts to the started service, and the
 * alarm fired by sending its PendingIntent. The device state goes to stubs/cat's file.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryCheckServiceTest {
    /**
     * Static, so the variable must be set in the test environment; if it is missing, new
     * File(null) throws and the class fails to initialize.
     */
    private static final File STATE = new File(System.getenv("CHG_PULSE_STATE"));

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BatteryCheckService> controller;
    private ShadowAlarmManager alarms;

    @Before
    public void startService() {
        // Only create() runs here; each test starts the service itself, so start-time behaviour
        // can be checked separately.
        controller = Robolectric.buildService(BatteryCheckService.class).create();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startGoesForegroundClearsSharedStateAndIsSticky() throws IOException {
        // Foreground is checked right after create(), before any start command, with notification
        // id 1.
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        // State left by an earlier run: plugged, and an alarm marked as set.
        BatteryCheckService.mBatteryType = 1;
        BatteryCheckService.alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // onStartCommand must clear the static mBatteryType and alarmManager; otherwise the first
        // screen-off below would schedule an alarm with no plug broadcast.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));

        writeState("1");
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        plugged(1);
        send(Intent.ACTION_SCREEN_OFF);
        onlyAlarm();
    }

    @Test
    public void screenOffWhilePluggedPollsAtStateInterval() throws IOException {
        ScheduledAlarm alarm = pollAtStateOne();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // State "1" maps to a 2000 ms repeat interval.
        assertEquals(2000, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void screenOnOrUnpluggingStopsPollingAndOtherPlugValuesNeverStart() throws IOException {
        pollAtStateOne();
        send(Intent.ACTION_SCREEN_ON);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        send(Intent.ACTION_SCREEN_OFF);
        onlyAlarm();
        // Unplugging alone, with the screen still off, cancels the alarm.
        plugged(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // EXTRA_PLUGGED 2 does not count as plugged for polling.
        plugged(2);
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmTickRebuildsOnlyOnChangeAndReleasesWakeLock() throws Exception {
        pollAtStateOne();

        writeState("0");
        // The tick reads "0", so the alarm is replaced with a 60000 ms interval, and the wake lock
        // taken for the tick is acquired once and then released.
        fire(onlyAlarm());
        ScheduledAlarm rebuilt = onlyAlarm();
        assertEquals(60000, rebuilt.interval);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());

        // After the clock moves on 1 s, a rebuilt alarm would get a later trigger time. The equal
        // triggerAtTime shows that an unchanged state leaves the alarm in place.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        fire(rebuilt);
        assertEquals(rebuilt.triggerAtTime, onlyAlarm().triggerAtTime);

        // A lock left held is freed by releaseWakeLock().
        lock = ShadowPowerManager.getLatestWakeLock();
        lock.acquire();
        AlarmReceiver.releaseWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void unknownStateAndUnreadableNodeGiveOneSecond() throws IOException {
        controller.startCommand(0, 1);
        plugged(1);
        // With no state file, pcs is read as empty and the interval falls back to 1000 ms, the
        // same as for the unlisted value "5".
        STATE.delete();
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals("", BatteryCheckService.pcs);
        assertEquals(1000, onlyAlarm().interval);

        send(Intent.ACTION_SCREEN_ON);
        writeState("5");
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(1000, onlyAlarm().interval);
    }

    @Test
    public void destroyCancelsUnregistersAndRestarts() throws IOException {
        pollAtStateOne();

        // Destroying the service cancels the alarm, requests a restart and stops the service
        // reacting to broadcasts, so the later screen-off schedules nothing.
        controller.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(BatteryCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Starts the service and, with state "1" and EXTRA_PLUGGED 1, turns the screen off. */
    private ScheduledAlarm pollAtStateOne() throws IOException {
        controller.startCommand(0, 1);
        writeState("1");
        plugged(1);
        send(Intent.ACTION_SCREEN_OFF);
        return onlyAlarm();
    }

    private static void writeState(String state) throws IOException {
        // FileWriter truncates, so each call replaces the state. The trailing newline must be
        // tolerated by the service's parsing.
        try (FileWriter out = new FileWriter(STATE)) {
            out.write(state + "\n");
        }
    }

    private void plugged(int value) {
        // Idling the main looper delivers the broadcast before this returns; send and fire idle it
        // for the same reason.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts exactly one alarm, so a duplicate left behind after a rebuild also fails the test.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }
}
