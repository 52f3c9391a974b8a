/*
 * Runs registered tasks on one background thread, calling each task's isActive once per tick of
 * about 60 ms and dropping tasks that return true. One lock guards the task list and the cursor
 * currentIndex, so removals made inside a tick keep the walk consistent. A task that throws is
 * reported to the error handler and dropped.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler implements Runnable {
    private boolean running = false;
    private Thread thread;
    private int intervalMillis = 60;
    private final Vector tasks = new Vector();
    /**
     * Index of the task being polled, or -1 between ticks. removeTask uses it to forbid
     * self-removal and to shift the cursor.
     */
    private int currentIndex = -1;
    private final Object lock = new Object();
    private TaskErrorHandler errorHandler;
    public static final TaskScheduler instance = new TaskScheduler();

    public final void setErrorHandler(TaskErrorHandler handler) {
        this.errorHandler = handler;
    }

    public final boolean isRunning() {
        return (this.thread != null) && (running);
    }

    public final int getInterval() {
        return intervalMillis;
    }

    public final void addTask(WorkTask task) {
        synchronized (lock) {
            tasks.addElement(task);
        }
    }

    /**
     * A task may call this during its isActive, because the lock is reentrant on the scheduler
     * thread. Removing an earlier entry moves the cursor back. With [A, B, C] and B polling at
     * index 1, removing A leaves [B, C] with the cursor at 0, so the next step visits C instead of
     * skipping it.
     */
    public final boolean removeTask(WorkTask task) {
        synchronized (lock) {
            int index = tasks.indexOf(task);
            if (index == -1) {
                return false;
            }
            if (index == currentIndex) {
                throw new IllegalArgumentException("A WorkerTask couldn't remove itself");
            }
            tasks.removeElementAt(index);
            if (index < currentIndex) {
                currentIndex -= 1;
            }
            return true;
        }
    }

    /**
     * Does nothing while already running; each start creates a fresh thread.
     */
    public final void start() {
        if (running) return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only clears the flag. The thread exits after its current tick and sleep, then sets thread to
     * null.
     */
    public final void stop() {
        running = false;
    }

    public final void run() {
        WorkTask currentTask;
        while (running) {
            currentTask = null;
            long t0 = System.currentTimeMillis();
            try {
                synchronized (this.lock) {

                    if (!tasks.isEmpty()) {
                        currentIndex = 0;
                        while (currentIndex < tasks.size()) {
                            currentTask = (WorkTask) tasks.elementAt(currentIndex);
                            // a task returning true is dropped from the list
                            if (currentTask.isActive()) {
                                tasks.removeElementAt(currentIndex);
                                currentIndex -= 1;
                            }
                            currentIndex += 1;
                        }
                        currentIndex = -1;
                    }
                }
            } catch (Exception exception) {
                if (errorHandler != null) {
                    errorHandler.onError(currentTask, exception);
                } else {
                    exception.printStackTrace();
                }
                // An exception or error ends the rest of this tick. The cursor is reset to -1
                // before removeTask; otherwise the failing task would match currentIndex and
                // removeTask would throw.
                if (currentTask != null) {
                    currentIndex = -1;
                    removeTask(currentTask);
                }
            } catch (Error error) {
                if (errorHandler != null) {
                    errorHandler.onError(currentTask, error);
                } else {
                    error.printStackTrace();
                }
                if (currentTask != null) {
                    currentIndex = -1;
                    removeTask(currentTask);
                }
            }

            if (running) {
                long elapsedTime = System.currentTimeMillis() - t0;
                try {
                    // Sleeps for the rest of the interval, at least 1 ms: a 15 ms tick sleeps 45
                    // ms and a 70 ms tick sleeps 1 ms.
                    Thread.sleep(running ? elapsedTime <= intervalMillis ? intervalMillis - elapsedTime : 1L : 1L);
                } catch (InterruptedException e) {
                }
            }
        }
        thread = null;
    }
}
