package unnamed;

import java.io.Closeable;

public final class CloseableUtils {
    /**
     * Closes the resource after cause was thrown; a failure to close is added to cause as
     * suppressed, so cause stays the one thrown.
     */
    public static void closeWith(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable th) {
            cause.addSuppressed(th);
        }
    }
}
