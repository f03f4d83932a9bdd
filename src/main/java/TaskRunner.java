/**
 * Runs RequestTask objects one at a time on a thread the constructor starts. Every 50 ms the loop
 * picks up a task set by setTask and executes it. It reports the task to Dispatcher.taskFinished
 * unless the runner was stopped meanwhile or the result was 42, then clears it. stop ends the loop
 * before the next pass, and requestStop ends it after the current sleep.
 */
public final class TaskRunner implements Runnable {

    private static boolean started = false;

    // Task to be executed.
    private volatile RequestTask task = null;
    private Dispatcher host = null;
    volatile boolean stopped = false;
    private volatile boolean stopRequested = false;
    volatile boolean busy = false;
    private boolean cancelled = false;
    int lastResult = -1;

    /**
     * Counts runner threads whose loop is active.
     */
    private static volatile int activeCount;

    public static int counter;

    static {
        new RequestTask("", null, (byte) 100);
        counter = 0;
    }

    public TaskRunner(Dispatcher host) {
        this.host = host;
        stopRequested = false;
        Thread thread = new Thread(this);
        thread.start();
    }

    final void setTask(RequestTask task) {
        this.stopped = false;
        this.task = task;

    }

    final void requestStop() {
        stopRequested = true;
    }

    final void stop() {
        stopped = true;
    }

    public final void run() {

        ++activeCount;

        while (!stopped) {

            if (task != null && !busy) {

                busy = true;
                lastResult = task.execute();
                if (!stopped) {
                    if (lastResult != 42) {
                        Dispatcher.taskFinished(task);
                    }
                }
                lastResult = -1;
                busy = false;
                task = null;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }

            if (stopRequested) {
                stopped = true;
            }
        }
        --activeCount;
    }
}
