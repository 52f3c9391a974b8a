package unnamed;

// TaskScheduler 每一轮调用的任务, isActive 返回 true 时从任务表中去掉
public interface WorkTask {
    boolean isActive();
}
