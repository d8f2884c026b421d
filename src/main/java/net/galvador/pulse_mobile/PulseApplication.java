/*
 * Starts one Flutter engine when the process starts and makes it available to the rest of the app.
 * Handlers for the network, monitor, overlay and widget channels are set before the Dart "main"
 * entry point runs, so Dart can call them from its first frame. The engine is then stored under
 * "pulse" in EngineRegistry, which is where the activity looks it up. Finally, changes to the
 * default network, to VPN networks and to proxy settings are all sent to one main-thread
 * HandlerTask, which reports them over the network channel.
 */
package net.galvador.pulse_mobile;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.Objects;

import unnamed.AppRegistry;
import unnamed.ChangeReceiver;
import unnamed.DartRunner;
import unnamed.Engine;
import unnamed.EngineLoader;
import unnamed.EngineRegistry;
import unnamed.EntryPoint;
import unnamed.HandlerTask;
import unnamed.Injector;
import unnamed.LoaderInfo;
import unnamed.Messenger;
import unnamed.NetworkChangeCallback;
import unnamed.PulseChannelHandler;
import unnamed.TaskRunnable;
import unnamed.TraceHelper;

public final class PulseApplication extends Application {
    /**
     * Null until onCreate reaches its assignment; PulseWidget checks it for null before calling
     * it.
     */
    public static AppRegistry widgetChannel;
    public static AppRegistry monitorChannel;

    @Override
    public final void onCreate() {
        super.onCreate();
        Engine engine = new Engine(this, null, new PlatformViewsController());
        DartRunner dartRunner = engine.dartRunner;
        Messenger messenger = dartRunner.messenger;
        AppRegistry networkChannel = new AppRegistry(messenger, "net.galvador.pulse/network");
        // All four channels share one handler class; the integer chooses which channel's calls it
        // serves.
        networkChannel.setHandler(new PulseChannelHandler(this, 0));
        monitorChannel = new AppRegistry(messenger, "net.galvador.pulse/monitor");
        monitorChannel.setHandler(new PulseChannelHandler(this, 1));
        new AppRegistry(messenger, "net.galvador.pulse/overlay").setHandler(new PulseChannelHandler(this, 2));
        new AppRegistry(messenger, "net.galvador.pulse/widget").setHandler(new PulseChannelHandler(this, 3));
        EngineLoader loader = (EngineLoader) Injector.get().loader;
        // The Flutter loader must be initialized first; otherwise startup fails with an
        // AssertionError.
        if (!loader.initialized) {
            throw new AssertionError("DartEntrypoints can only be created once a FlutterEngine is created.");
        }
        String bundlePath = ((LoaderInfo) loader.appInfo).bundlePath;
        EntryPoint entryPoint = new EntryPoint(bundlePath, "main");
        // Running the entry point a second time is skipped with a warning.
        if (dartRunner.running) {
            Log.w("DartExecutor", "Attempted to run a DartExecutor that is already running.");
        } else {
            TraceHelper.beginSection("DartExecutor#executeDartEntrypoint");
            try {
                Objects.toString(entryPoint);
                dartRunner.jni.runBundleAndSnapshotFromLibrary(bundlePath, "main", null, dartRunner.assetManager, null, dartRunner.engineHandle);
                dartRunner.running = true;
            } catch (Throwable th) {
                try {
                    Trace.endSection();
                } catch (Throwable th2) {
                    // Any failure from closing the trace section is attached as suppressed, so the
                    // original exception from starting Dart is the one thrown.
                    th.addSuppressed(th2);
                }
                throw th;
            }
            Trace.endSection();
        }
        EngineRegistry.getInstance().engines.put("pulse", engine);
        // A second registry object on the widget channel, used only to send calls to Dart; the
        // first one, set up earlier, receives them.
        widgetChannel = new AppRegistry(messenger, "net.galvador.pulse/widget");
        AppRegistry networkEvents = new AppRegistry(messenger, "net.galvador.pulse/network");
        Handler handler = new Handler(Looper.getMainLooper());
        TaskRunnable notifyNetwork = new TaskRunnable(7, networkEvents);
        // Both network callbacks and the proxy receiver below post through this one task, so every
        // change notice is handled on the main thread.
        HandlerTask handlerTask = new HandlerTask(2, handler, notifyNetwork);
        try {
            ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
            if (connectivityManager == null) {
                // Returning here ends onCreate, so the proxy receiver below is also not
                // registered.
                return;
            }
            connectivityManager.registerDefaultNetworkCallback(new NetworkChangeCallback(handlerTask));
            // Also watch VPN networks (transport 4, without NET_CAPABILITY_NOT_VPN)
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), new NetworkChangeCallback(handlerTask));
        } catch (Exception unused) {
        }
        try {
            ChangeReceiver receiver = new ChangeReceiver(0, handlerTask);
            IntentFilter intentFilter = new IntentFilter("android.intent.action.PROXY_CHANGE");
            // API 33 and above use the overload that takes a receiver flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, intentFilter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, intentFilter);
            }
        } catch (Exception unused) {
        }
    }
}
