/*
 * Flutter engine stand-in: the native side of the engine. There is no Dart VM here, so running a
 * bundle only records the entry point that was asked for.
 */
package unnamed;

import android.content.res.AssetManager;

import java.util.List;

public class NativeBridge {
    public String bundlePath;
    public String entrypoint;

    public void runBundleAndSnapshotFromLibrary(String bundlePath, String entrypoint, String libraryUri, AssetManager assets, List entrypointArgs, long engineHandle) {
        this.bundlePath = bundlePath;
        this.entrypoint = entrypoint;
    }
}
