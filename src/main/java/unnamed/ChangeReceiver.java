package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * kind 0: runs its task on every broadcast it receives.
 */
public final class ChangeReceiver extends BroadcastReceiver {
    public final int kind;
    public final Runnable task;

    public ChangeReceiver(int kind, Runnable task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 0) {
            task.run();
        }
    }
}
