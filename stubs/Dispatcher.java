/*
 * A small stand-in for the multiplayer service's client library: the dispatcher.
 * Written for this project because the real library cannot be had.
 * It starts the RequestTasks on TaskRunners (a Dispatcher is their host) and keeps the
 * callbacks the tasks produce until poll() delivers them on the caller's thread.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Dispatcher {

    // kinds of callback
    static final int RESULT = 0, RESPONSE = 1, LIST = 2, MESSAGE = 3, STATE = 4, READY = 5, DONE = 6;

    private static final Dispatcher host = new Dispatcher();
    // runners and the task each was given, at the same index
    private static final Vector runners = new Vector(), tasks = new Vector();
    // queued callbacks: {form, kind, code, data}
    private static final Vector callbacks = new Vector();

    static void start(RequestTask task) {
        synchronized (runners) {
            // runners whose task has ended are let go
            for (int i = tasks.size(); --i >= 0;) {
                if (((RequestTask) tasks.elementAt(i)).done) {
                    ((TaskRunner) runners.elementAt(i)).requestStop();
                    runners.removeElementAt(i);
                    tasks.removeElementAt(i);
                }
            }
            TaskRunner runner = new TaskRunner(host);
            runner.setTask(task);
            runners.addElement(runner);
            tasks.addElement(task);
        }
    }

    public static void taskFinished(RequestTask task) {
        task.connection.linkEnded(task, task.result);
    }

    static void post(LoginForm form, int kind, int code, Object data) {
        callbacks.addElement(new Object[]{form, new Integer(kind), new Integer(code), data});
    }

    // delivers the callbacks queued so far, oldest first
    public static void poll() {
        for (int n = callbacks.size(); --n >= 0;) {
            Object[] callback;
            synchronized (callbacks) {
                if (callbacks.isEmpty()) {
                    return;
                }
                callback = (Object[]) callbacks.elementAt(0);
                callbacks.removeElementAt(0);
            }
            LoginForm form = (LoginForm) callback[0];
            int code = ((Integer) callback[2]).intValue();
            switch (((Integer) callback[1]).intValue()) {
                case RESULT:
                    form.handleResult(code, (byte) (code == 0 ? 0 : 1));
                    break;
                case RESPONSE:
                    form.handleResponse(code, (Hashtable) callback[3]);
                    break;
                case LIST:
                    form.handleListReply(code, (String[]) callback[3]);
                    break;
                case MESSAGE:
                    form.handleMessage(code, (String[]) callback[3]);
                    break;
                case STATE:
                    form.handleStateChange(code);
                    break;
                case READY:
                    form.setReadyFlag(code);
                    break;
                case DONE:
                    form.setDoneFlag(code);
                    break;
            }
        }
    }

    // now: also cut the links at once, their tasks report nothing more; else the runners end after their task
    public static void stop(boolean now) {
        synchronized (runners) {
            for (int i = runners.size(); --i >= 0;) {
                TaskRunner runner = (TaskRunner) runners.elementAt(i);
                if (now) {
                    runner.stop();
                    RequestTask task = (RequestTask) tasks.elementAt(i);
                    task.connection.cut(task);
                } else {
                    runner.requestStop();
                }
            }
            runners.removeAllElements();
            tasks.removeAllElements();
        }
    }

    public static void cleanup() {
        callbacks.removeAllElements();
    }
}
