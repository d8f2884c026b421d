package unnamed;

import android.os.Handler;

/**
 * kind 2: posts its task on its handler, so the task runs on the handler's thread.
 */
public final class HandlerTask implements Runnable {
    public final int kind;
    public final Handler handler;
    public final Runnable task;

    public HandlerTask(int kind, Handler handler, Runnable task) {
        this.kind = kind;
        this.handler = handler;
        this.task = task;
    }

    @Override
    public void run() {
        if (kind == 2) {
            handler.post(task);
        }
    }
}
