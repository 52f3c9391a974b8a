/*
 * Receives the failed task together with the Throwable it raised.
 */
package unnamed;

// TaskScheduler 的任务出错时的处理
public interface TaskErrorHandler {
    void onError(WorkTask task, Throwable error);
}
