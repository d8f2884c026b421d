/*
 * Flutter engine stand-in: a Dart entry point, a function in a bundle.
 */
package unnamed;

public class EntryPoint {
    public final String bundlePath;
    public final String function;

    public EntryPoint(String bundlePath, String function) {
        this.bundlePath = bundlePath;
        this.function = function;
    }
}
