/*
 * Flutter engine stand-in: opens a trace section, which the caller ends with Trace.endSection.
 */
package unnamed;

import android.os.Trace;

public class TraceHelper {
    public static void beginSection(String name) {
        Trace.beginSection(name);
    }
}
