/*
 * Runs registered tasks on its own thread, waking every 50 ms. The Vector holds pairs of a Task
 * and a long[] of id, next due time, period and end time. post, cancel and removeTask change it
 * under the object's lock, while run works on a snapshot, so tick may post or cancel tasks. An
 * entry is removed and reset is called when tick returns true, its end time passes, or tick
 * throws.
 */
package unnamed;

import java.util.Vector;

// 工作线程: 按周期调用登记的任务 (Task), 任务的 tick 返回 true 或到期后调用它的 reset 并移除
public final class WorkerThread implements Runnable {
    // 界面线程: 动画、滚动等
    public static final WorkerThread MAIN_WORKER_FIELD = new WorkerThread();
    // 逻辑线程: 定时事件
    public static final WorkerThread INC_WORKER = new WorkerThread();
    /**
     * The pause between rounds, so period 0 means one tick per round: about 50 ms plus the round's
     * own run time.
     */
    private static final int SLEEP_INTERVAL = 50;

    public int tickCount;
    private Thread thread;
    // 每项: {Task, long[] {id, 下次时间, 周期, 结束时间}}
    private final Vector tasks = new Vector();

    public static int getSleepInterval() {
        return SLEEP_INTERVAL;
    }

    public boolean isRunning() {
        return this.thread != null;
    }

    /**
     * Synchronized so concurrent calls start a single thread; later calls do nothing.
     */
    public synchronized void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public void run() {
        while (true) {
            long now = System.currentTimeMillis();
            Object[] due;
            synchronized (this) {
                // Copied under the lock so the loop below runs without holding it. Entries added
                // meanwhile wait for the next round.
                due = new Object[this.tasks.size()];
                this.tasks.copyInto(due);
            }
            for (int i = 0; i < due.length; i += 2) {
                Task task = (Task) due[i];
                long[] entry = (long[]) due[i + 1];
                if (now < entry[1]) {
                    continue;
                }
                boolean done;
                try {
                    // Finished when tick says so or, for an entry with a non-zero end time, once
                    // now reaches it; tick still runs on that last round. A throw is logged and
                    // counts as finished.
                    done = task.tick((int) entry[0]) || (entry[3] > 0 && now >= entry[3]);
                } catch (Throwable e) {
                    ConsoleForm.logError("WorkerThread " + task, e);
                    done = true;
                }
                // The next due time counts from this round's start. Posting with delay 100 and
                // period 200 at time 1000 first ticks at or after 1100, then about every 200 ms.
                entry[1] = now + entry[2];
                // reset runs only if the entry was still registered. If cancel or a re-post
                // removed it during tick, reset is not called.
                if (done && this.removeEntry(entry)) {
                    task.reset((int) entry[0]);
                }
            }
            ++this.tickCount;
            try {
                Thread.sleep(SLEEP_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    private synchronized boolean removeEntry(long[] entry) {
        // Arrays compare by identity in indexOf, so this finds this exact entry. Its Task sits
        // just before it, hence the removal at i and then at i-1.
        int i = this.tasks.indexOf(entry);
        if (i < 0) {
            return false;
        }
        this.tasks.removeElementAt(i);
        this.tasks.removeElementAt(i - 1);
        return true;
    }

    // 登记任务: delay 毫秒后开始, 每 period 毫秒 tick 一次 (0 为每个周期), duration 毫秒后结束 (0 为不限)
    public synchronized void post(Task task, int id, long delay, long period, long duration) {
        // Re-posting the same task and id drops the old entry without calling reset, so each pair
        // appears at most once.
        this.cancel(task, id);
        long now = System.currentTimeMillis();
        this.tasks.addElement(task);
        // Example: delay 100 and duration 500 at time 1000 store start 1100 and end 1600. Duration
        // 0 stores end 0, meaning no limit.
        this.tasks.addElement(new long[] { id, now + delay, period, duration > 0 ? now + delay + duration : 0 });
    }

    public void post(Task task, int id, long delay) {
        this.post(task, id, delay, 0, 0);
    }

    public void post(Task task, int id) {
        this.post(task, id, 0, 0, 0);
    }

    public void schedule(Task task, int id) {
        this.post(task, id, 0, 0, 0);
    }

    public void scheduleOnce(Task task, int id, long delay) {
        this.post(task, id, delay, 0, 0);
    }

    public void scheduleRepeating(Task task, int id, long delay, long period) {
        this.post(task, id, delay, period, 0);
    }

    public void scheduleRepeating(Task task, int id, long delay, long period, long duration) {
        this.post(task, id, delay, period, duration);
    }

    public synchronized boolean isScheduled(Task task) {
        return this.tasks.contains(task);
    }

    // 取消任务的某个 id, 不调用 reset
    public synchronized void cancel(Task task, int id) {
        // Walks backward two slots at a time, so removals never shift pairs still to be checked.
        // Tasks match by identity.
        for (int i = this.tasks.size() - 2; i >= 0; i -= 2) {
            if (this.tasks.elementAt(i) == task && ((long[]) this.tasks.elementAt(i + 1))[0] == id) {
                this.tasks.removeElementAt(i + 1);
                this.tasks.removeElementAt(i);
            }
        }
    }

    // 取消任务的全部 id, 返回是否有被取消的
    public synchronized boolean removeTask(Task task) {
        boolean removed = false;
        for (int i = this.tasks.size() - 2; i >= 0; i -= 2) {
            if (this.tasks.elementAt(i) == task) {
                this.tasks.removeElementAt(i + 1);
                this.tasks.removeElementAt(i);
                removed = true;
            }
        }
        return removed;
    }

    public void removeTasks(Task task) {
        this.removeTask(task);
    }
}
