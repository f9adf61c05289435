// Small working replacement for the third-party modelobjects CancellableThread: a thread whose
// task can ask whether it was cancelled.
package modelobjects.framework.threads;

public class CancellableThread extends Thread {
    private volatile boolean cancelled;
    private volatile String completedText;

    public CancellableThread(Runnable task) { super(task); }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
    /** The status text shown when the task has finished. */
    public void setThreadCompletedText(String text) { completedText = text; }
    public String getThreadCompletedText() { return completedText; }

    /** True when the calling thread is a cancelled CancellableThread. */
    public static boolean isThreadCancelled() {
        Thread t = Thread.currentThread();
        return t instanceof CancellableThread && ((CancellableThread) t).isCancelled();
    }
}
