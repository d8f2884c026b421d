/*
 * Foreground service that keeps monitoring alive while the notification, the overlay or long-run
 * mode is enabled, holding a timed partial wake lock and re-posting checkRunnable every 10
 * minutes. Its static fields are shared with the rest of the app: running reports whether it is
 * active, and the text fields hold notification strings. The STOP_LONGRUN action switches long-run
 * mode off and stops the service unless something else still needs it.
 */
package net.galvador.pulse_mobile;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import unnamed.ForegroundHelper;
import unnamed.MainThreadTask;
import unnamed.NotificationHelper;
import unnamed.ObjectUtils;
import unnamed.OverlayController;
import unnamed.TaskRunnable;

public final class MonitorService extends Service {
    public PowerManager.WakeLock wakeLock;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper by onStartCommand and removed in onDestroy.
     */
    public final TaskRunnable checkRunnable = new TaskRunnable(4, this);

    /**
     * Volatile because it is written here and read from other classes without locking.
     */
    public static volatile boolean running;
    public static volatile boolean longRunEnabled;
    public static String title = "Pulse";
    public static String channelName = "Pulse";
    public static String bodyText = "";
    public static String stopLabel = "Stop";
    /**
     * These three start null; the fields above have fixed defaults.
     */
    public static String contentText;
    public static String subText;
    public static String statusText;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        this.handler.removeCallbacks(this.checkRunnable);
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null) {
            // The timed acquire may have run out already, so release is called only while the lock
            // is still held.
            PowerManager.WakeLock heldLock = wakeLock.isHeld() ? wakeLock : null;
            if (heldLock != null) {
                heldLock.release();
            }
        }
        this.wakeLock = null;
        running = false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent, as on a sticky restart, is treated as an ordinary start.
        boolean stopRequested = ObjectUtils.equal(intent != null ? intent.getAction() : null, "net.galvador.pulse.STOP_LONGRUN");
        if (stopRequested) {
            longRunEnabled = false;
            new Handler(Looper.getMainLooper()).post(new MainThreadTask(1));
            // Stopping returns START_NOT_STICKY (2) before any foreground notification is posted.
            if (!NotificationHelper.isEnabled(this) && !OverlayController.isEnabled(this)) {
                running = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        Notification notification = NotificationHelper.buildNotification(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundHelper.start(this, notification);
        } else {
            startForeground(1, notification);
        }
        // Even after entering the foreground, the service stops again when nothing needs
        // monitoring.
        if (NotificationHelper.isEnabled(this) || OverlayController.isEnabled(this) || longRunEnabled) {
            if (this.wakeLock == null) {
                PowerManager.WakeLock newWakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pulse::Monitoring");
                // Not reference counted, so repeated timed acquires from later start commands do
                // not stack, and one release frees the lock.
                newWakeLock.setReferenceCounted(false);
                this.wakeLock = newWakeLock;
            }
            TaskRunnable runnable = this.checkRunnable;
            Handler handler = this.handler;
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock != null) {
                wakeLock.acquire(1200000L);
            }
            // Re-run the check every 10 minutes, before the 20 minute wake lock runs out
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 600000L);
            running = true;
            // START_STICKY (1) lets the system restart the service with a null Intent after it is
            // killed.
            return START_STICKY;
        }
        running = false;
        stopSelf();
        return START_NOT_STICKY;
    }
}
