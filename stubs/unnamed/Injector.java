/*
 * Flutter engine stand-in: holds the process-wide engine loader.
 */
package unnamed;

public class Injector {
    private static final Injector instance = new Injector();
    public final EngineLoader loader = new EngineLoader();

    public static Injector get() {
        return instance;
    }
}
