/*
 * Flutter engine stand-in: the engine needs its native library and a Dart VM, which can't run
 * here. It initializes the loader, as the real engine does, and owns one DartRunner.
 */
package unnamed;

import android.content.Context;

import io.flutter.plugin.platform.PlatformViewsController;

public class Engine {
    public final DartRunner dartRunner;

    public Engine(Context context, String[] dartVmArgs, PlatformViewsController platformViews) {
        EngineLoader loader = Injector.get().loader;
        loader.appInfo = new LoaderInfo("flutter_assets");
        loader.initialized = true;
        dartRunner = new DartRunner(context.getAssets());
    }
}
