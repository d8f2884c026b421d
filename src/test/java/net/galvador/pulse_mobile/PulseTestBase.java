/*
 * Shared Robolectric base for the channel tests. It resets app statics before each test and
 * reaches the messenger of the cached "pulse" engine. It also offers helpers to deliver Dart
 * calls, list calls sent to Dart, open preferences and build ordered maps.
 */
package net.galvador.pulse_mobile;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Engine;
import unnamed.EngineRegistry;
import unnamed.Messenger;
import unnamed.OverlayController;

/** Plays Dart against the handlers that PulseApplication registered; app statics start fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class PulseTestBase {
    /**
     * The application instance Robolectric created for the current test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        // Tests set and assert these statics directly, so each starts from a known value instead
        // of what an earlier test left behind.
        MonitorService.running = false;
        MonitorService.longRunEnabled = false;
        OverlayController.foreground = false;
        OverlayController.overlayView = null;
        // An empty map, so a test comparing values against map() right after reset sees them
        // equal.
        OverlayController.values = Collections.EMPTY_MAP;
        MainActivity.pendingShare = null;
    }

    protected Messenger messenger() {
        return ((Engine) EngineRegistry.getInstance().engines.get("pulse")).dartRunner.messenger;
    }

    /** The reply to a Dart call on net.galvador.pulse/channel, which must succeed. */
    protected Object call(String channel, String method, Object arguments) {
        // The reply array holds the status at index 0 and the result at index 1.
        Object[] reply = messenger().deliver("net.galvador.pulse/" + channel, method, arguments);
        assertEquals("success", reply[0]);
        return reply[1];
    }

    /** "channel method" of each call sent to Dart so far. */
    protected List<String> sentToDart() {
        List<String> calls = new ArrayList<>();
        // Each recorded entry begins with the channel and the method, which are joined with a
        // space.
        for (Object[] call : messenger().sent) {
            calls.add(call[0] + " " + call[1]);
        }
        return calls;
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reads arguments in pairs as key then value; a LinkedHashMap keeps insertion order, so
     * map("a", 1, "b", 2) iterates a before b. An odd count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
