/*
 * Flutter engine stand-in: where the loader found the app's Dart bundle.
 */
package unnamed;

public class LoaderInfo {
    public final String bundlePath;

    public LoaderInfo(String bundlePath) {
        this.bundlePath = bundlePath;
    }
}
