package unnamed;

import java.util.Collections;
import java.util.Map;

public final class md {
    /**
     * The empty map, used where an argument is not a map.
     */
    public static final Map i = Collections.emptyMap();
}
