package unnamed;

import net.galvador.pulse_mobile.MonitorService;

/**
 * kind 4: MonitorService's periodic check, which re-runs its start step; kind 7: tells Dart on
 * the network channel that the network changed.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                ((MonitorService) target).onStartCommand(null, 0, 0);
                return;
            case 7:
                ((AppRegistry) target).invoke("changed", null, null);
                return;
        }
    }
}
