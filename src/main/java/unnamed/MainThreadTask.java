package unnamed;

import net.galvador.pulse_mobile.PulseApplication;

/**
 * kind 1: tells Dart on the monitor channel that long-run mode stopped.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;

    public MainThreadTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1 && PulseApplication.monitorChannel != null) {
            PulseApplication.monitorChannel.invoke("longRunStopped", null, null);
        }
    }
}
