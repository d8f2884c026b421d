/*
 * Checks the setup that exists once Robolectric has created the application. That setup is a
 * cached "pulse" engine running the Dart entrypoint "main" from the loader's bundle path, plus
 * handlers for four channels. The tests also check that network callbacks and proxy-change
 * broadcasts reach Dart as "network changed" calls, but only after the main looper runs.
 */
package net.galvador.pulse_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import unnamed.Engine;
import unnamed.EngineRegistry;
import unnamed.Injector;

public class PulseApplicationTest extends PulseTestBase {
    @Test
    public void startRegistersChannelsRunsDartMainAndCachesTheEngine() {
        // The engine is looked up in the registry under the key "pulse", the same key the base
        // class uses.
        Engine engine = (Engine) EngineRegistry.getInstance().engines.get("pulse");
        assertTrue(engine.dartRunner.running);
        assertEquals("main", engine.dartRunner.jni.entrypoint);
        assertEquals(Injector.get().loader.appInfo.bundlePath, engine.dartRunner.jni.bundlePath);
        for (String channel : Arrays.asList("network", "monitor", "overlay", "widget")) {
            assertTrue(channel, messenger().handlers.containsKey("net.galvador.pulse/" + channel));
        }
    }

    @Test
    public void networkAndProxyChangesReachDartOnTheMainThread() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The default network and the VPN watch
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Each callback is fired with a null network; the resulting notice is posted to the
            // main looper, not sent directly.
            callback.onLost(null);
        }
        assertEquals(Collections.emptyList(), sentToDart());
        shadowOf(Looper.getMainLooper()).idle();
        // One "changed" call per callback arrives once the looper idles, so two in total.
        assertEquals(Collections.nCopies(2, "net.galvador.pulse/network changed"), sentToDart());

        app.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The proxy broadcast adds a third call after the looper idles again.
        assertEquals(3, sentToDart().size());
    }
}
