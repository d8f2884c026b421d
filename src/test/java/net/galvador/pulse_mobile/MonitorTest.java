/*
 * Tests the "monitor" channel and MonitorService under Robolectric. It covers enabling and
 * stopping the monitor, posting notification text, long-run mode with its stop action, and the
 * live and status-bar settings. Each channel request goes through the base class's call(), which
 * also asserts that the reply is a success. A service start shows up only as an intent recorded by
 * the shadow application, so startRequestedService turns that intent into a real service instance.
 * Some tests write the static flags MonitorService.running and longRunEnabled directly to fake a
 * state, and the base class resets both before every test.
 */
package net.galvador.pulse_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class MonitorTest extends PulseTestBase {
    /**
     * Takes the next recorded start intent, checks that it targets MonitorService, and builds the
     * service from that same intent, so onCreate and then onStartCommand (flags 0, startId 1) see
     * what the channel sent.
     */
    private ServiceController<MonitorService> startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Notification id 1 is the id the service uses for its foreground notification; this returns
     * null when nothing has been posted under that id.
     */
    private Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void startRunsTheServiceInTheForegroundWithItsWakeLockAndCheck() {
        assertEquals(false, call("monitor", "isEnabled", null));
        call("monitor", "start", null);
        assertEquals(true, call("monitor", "isEnabled", null));
        ServiceController<MonitorService> service = startRequestedService();
        assertTrue(MonitorService.running);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        // The wake lock checked is the most recently created one, so it must be the service's own.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The 10-minute check stops the service once nothing needs it
        prefs("pulse").edit().putBoolean("background_monitoring", false).apply();
        // Advancing the main looper by ten minutes fires the periodic check. The preference has to
        // be cleared first, or the check keeps the service alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service runs onDestroy, which is what clears the running flag and
        // releases the wake lock checked below.
        service.destroy();
        assertFalse(MonitorService.running);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopKeepsTheServiceWhileTheOverlayNeedsIt() {
        // Only the flag is set and no service is built, so stop acts as though a service were up.
        MonitorService.running = true;
        prefs("pulse").edit().putBoolean("overlay_enabled", true).apply();
        call("monitor", "stop", null);
        assertEquals(false, call("monitor", "isEnabled", null));
        // While the overlay is enabled, stop still reports the monitor disabled but records no
        // request to stop the service.
        assertNull(shadowOf(app).getNextStoppedService());

        prefs("pulse").edit().putBoolean("overlay_enabled", false).apply();
        call("monitor", "stop", null);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void updateSetsTheTextsAndRepostsOnlyWhileRunning() {
        // The service is not running, so this update only stores the texts and posts nothing.
        call("monitor", "update", map("title", "Pulse", "text", "Router 4 ms", "statusValue", "87", "statusUnit", "score"));
        assertNull(posted());
        MonitorService.running = true;
        // No title is passed here, yet the notification shows "Pulse" from the first call, so
        // stored texts carry over between updates.
        call("monitor", "update", map("text", "Router 5 ms", "statusValue", "90", "statusUnit", "score"));
        Notification notification = posted();
        assertEquals("Pulse", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Router 5 ms", notification.extras.getString(Notification.EXTRA_TEXT));
        // The subtext is statusValue and statusUnit joined by a space: "90" and "score" give "90
        // score".
        assertEquals("90 score", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void longRunNotificationCarriesTheStopAction() {
        // startLongRun sets the static flag and requests a service start, which
        // startRequestedService then picks up.
        call("monitor", "startLongRun", map("title", "Long run", "text", "Measuring", "stopLabel", "End"));
        assertTrue(MonitorService.longRunEnabled);
        ServiceController<MonitorService> service = startRequestedService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Long run", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Measuring", notification.extras.getString(Notification.EXTRA_TEXT));
        // The first action takes its label from stopLabel.
        assertEquals("End", notification.actions[0].title);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("net.galvador.pulse.STOP_LONGRUN", stop.getAction());

        // Nothing else is enabled, so stopping the long run also requests a stop of the service.
        call("monitor", "stopLongRun", null);
        assertFalse(MonitorService.longRunEnabled);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopLongRunActionWithNothingElseEnabledStopsWithoutPosting() {
        MonitorService.longRunEnabled = true;
        // The service is built with no intent, and onStartCommand is called by hand so it receives
        // the stop action directly.
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        int result = service.onStartCommand(new Intent("net.galvador.pulse.STOP_LONGRUN"), 0, 1);
        // 2 is the value of Service.START_NOT_STICKY.
        assertEquals(2, result);
        assertFalse(MonitorService.longRunEnabled);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The longRunStopped notice is posted to the main looper, so Dart receives nothing until
        // the looper idles.
        assertEquals(Collections.emptyList(), sentToDart());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("net.galvador.pulse/monitor longRunStopped"), sentToDart());
    }

    @Test
    public void liveAndStatusBarSettingsAndTheirDefaults() {
        // Live notifications report as unsupported in this environment, while the live setting
        // itself defaults to on.
        assertEquals(false, call("monitor", "liveSupported", null));
        assertEquals(true, call("monitor", "liveEnabled", null));
        call("monitor", "setLiveEnabled", map("enabled", false));
        assertEquals(false, call("monitor", "liveEnabled", null));
        // A map without an "enabled" key brings the setting back to its default of true.
        call("monitor", "setLiveEnabled", map());
        assertEquals(true, call("monitor", "liveEnabled", null));

        assertEquals("score", call("monitor", "statusBarMode", null));
        call("monitor", "setStatusBarMode", map("mode", "latency"));
        assertEquals("latency", call("monitor", "statusBarMode", null));
        // A map without a "mode" key brings the status bar mode back to its default, "score".
        call("monitor", "setStatusBarMode", map());
        assertEquals("score", call("monitor", "statusBarMode", null));
    }
}
