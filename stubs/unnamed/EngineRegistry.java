/*
 * Flutter engine stand-in: the process-wide cache of engines by id.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class EngineRegistry {
    private static final EngineRegistry instance = new EngineRegistry();
    public final Map<String, Engine> engines = new HashMap<>();

    public static EngineRegistry getInstance() {
        return instance;
    }
}
