/*
 * Flutter engine stand-in: the loader of the engine's native code and Dart bundle.
 */
package unnamed;

public class EngineLoader {
    public boolean initialized;
    public LoaderInfo appInfo;
}
