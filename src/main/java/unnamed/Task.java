package unnamed;

// 工作线程执行的任务: tick 每个周期调用一次, 返回 true 表示结束, 结束后调用 reset
public interface Task {
    boolean tick(int id);

    void reset(int id);
}
