/*
 * Flutter engine stand-in: runs the Dart entry point. With no VM here, jni only records it.
 */
package unnamed;

import android.content.res.AssetManager;

public class DartRunner {
    public final Messenger messenger = new Messenger();
    public final NativeBridge jni = new NativeBridge();
    public final AssetManager assetManager;
    public final long engineHandle = 1L;
    public boolean running;

    public DartRunner(AssetManager assetManager) {
        this.assetManager = assetManager;
    }
}
