/*
 * The start command: launches the app under Robolectric as Android would (PulseApplication from
 * the manifest, MainActivity created and resumed) and plays the Dart side. Each line of standard
 * input, "<channel> <method> [JSON arguments]", goes through the engine stand-in's messenger to
 * the handler that PulseApplication registered, and the reply is printed; "pause" and "resume"
 * take MainActivity through those steps. After each line the main looper runs, the services that
 * the app asked Android to start or stop are started or stopped, and the calls sent to Dart and
 * the notifications posted are printed. -Dpulse.share=TEXT shares TEXT with MainActivity.
 */
package net.galvador.pulse_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.Engine;
import unnamed.EngineRegistry;
import unnamed.Messenger;

@RunWith(RobolectricTestRunner.class)
public class PulseHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
    private Messenger messenger;
    private int printedCalls;
    private int startId;
    private ServiceController<MonitorService> service;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(PulseHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's looper thread outlives the run, so the host ends the process itself
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(app, MainActivity.class);
        String share = System.getProperty("pulse.share", "");
        if (!share.isEmpty()) {
            launch.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        messenger = ((Engine) EngineRegistry.getInstance().engines.get("pulse")).dartRunner.messenger;
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split(" ", 3);
            if (parts[0].equals("pause")) {
                activity.pause();
            } else if (parts[0].equals("resume")) {
                activity.resume();
            } else if (parts.length > 1) {
                Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                Object[] reply = messenger.deliver("net.galvador.pulse/" + parts[0], parts[1], arguments);
                System.out.println(reply[0].equals("success") ? "reply: " + reply[1]
                    : reply[0].equals("error") ? "error " + reply[1] + ": " + reply[2] : "not implemented");
            }
            settle();
        }
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MonitorService.class, intent).create();
                System.out.println("MonitorService started");
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        boolean stopRequested = shadowOf(app).getNextStoppedService() != null;
        if (service != null && (stopRequested || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            System.out.println("MonitorService stopped");
        }
        shadowOf(Looper.getMainLooper()).idle();
        while (printedCalls < messenger.sent.size()) {
            Object[] call = messenger.sent.get(printedCalls++);
            System.out.println("to Dart: " + call[0] + " " + call[1] + (call[2] != null ? " " + call[2] : ""));
            if (call[1].equals("offered")) {
                System.out.println("pendingShare: " + MainActivity.pendingShare);
            }
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (printed.add(notification)) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            }
        }
    }

    /** JSON objects become Maps and arrays Lists, as Flutter's codec hands them to the handler. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map map = new LinkedHashMap();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List list = new ArrayList();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
