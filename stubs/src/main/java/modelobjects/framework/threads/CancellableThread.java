// Small working replacement for the third-party modelobjects CancellableThread: a thread whose
// task can ask whether it was cancelled.
package modelobjects.framework.threads;

public class CancellableThread extends Thread {
    private volatile boolean cancelled;
    private volatile String threadCompletedText;

    public CancellableThread(Runnable task) { super(task); }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
    /** The text the status line shows when the task has run. */
    public void setThreadCompletedText(String text) { threadCompletedText = text; }
    public String getThreadCompletedText() { return threadCompletedText; }

    /** True when the calling thread is a cancelled CancellableThread. */
    public static boolean isThreadCancelled() {
        Thread t = Thread.currentThread();
        return t instanceof CancellableThread && ((CancellableThread) t).isCancelled();
    }
}
