/*
 * Runs a loaded script either on the caller's thread or on its own thread, and answers the
 * script's function calls. callFunction serves names starting with '_' and print/println itself,
 * and forwards everything else to the DialogListener set by setHost. awaitSignal and signal let
 * the script pause until another thread wakes it, and stop finishes the script and wakes it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * 自定义脚本解释执行器
 */
public final class ScriptRunner extends ScriptBase implements Runnable {
  private final Object lock = new Object();
  
  private String name;
  /** 脚本载体 */
  private Object carrier;
  
  private DialogListener host;
  private Thread thread;
  
  /**
   * @param name 脚本名
   * @param code 脚本代码
   * @param carrier 脚本所在载体；菜单，对话等
   */
  public ScriptRunner(String name, String code, Object carrier) {
    this.name = name;
    this.carrier = carrier;
    load(code);
  }
  
  /**
   * 执行脚本
   * @param sync 等待脚本执行完成？
   */
  public final void start(boolean sync) {
    if (sync) {
      run();
    } else {
      // A live thread is stopped first, and stop clears the field, so a fresh Thread is always
      // created before start is called.
      if (thread != null && thread.isAlive()) {
        stop();
      }
      
      if (thread == null || !thread.isAlive()) {
        thread = new Thread(this);
      }
      
      thread.start();
    }
  }
  
  public final void run() {
    try {
      execute();
    } catch (ScriptException ex) {
      ConsoleForm.logError("执行脚本出错 " + carrier, ex);
    }
  }
  
  /**
   * 管理此对话的接口
   * @param host
   */
  public final void setHost(DialogListener host) {
    this.host = host;
  }
  
  public final Object callFunction(String funcName, Vector params) {
    try {
      if (funcName.startsWith("_")) {
        // 内置的脚本方法
        if ("_random".equals(funcName)) {
          // 随机生成数字
          Random rand = new Random();
          // Masking the sign bit keeps the remainder in 0 to n-1. With n = 6 and nextInt() = -7,
          // the mask gives 2147483641, and 2147483641 % 6 = 1. An n of 0 throws, which is logged
          // and returns null.
          return new Integer(
            (rand.nextInt() & 0x7fffffff) % ((Integer)params.elementAt(0)).intValue());
        } else if ("_carrier".equals(funcName)) {
          // 返回脚本载体
          return carrier;
        } else if ("_trigger".equals(funcName)) {
          return null;
        }

        return null;
      }
      
      // 外部方法
      boolean builtin = false;
      if ("print".equals(funcName)) {
        System.out.print(params.elementAt(0));
        builtin = true;
      } else if ("println".equals(funcName)) {
        System.out.println(params.elementAt(0));
        builtin = true;
      }
      
      if (builtin) {
        return null;
      }
      
      if (host == null) {
        return null;
      }
      // Arguments reach the host as an array in the order the script passed them.
      Object[] args = new Object[params.size()];
      params.copyInto(args);
      return host.callScript(this, funcName, args);
    } catch (Exception e) {
      ConsoleForm.logError(new StringBuffer()
          .append(name).append(".").append(funcName).toString(), e);
      return null;
    }
  }
  
  public final DialogListener getHost() {
    return host;
  }
  
  public final Object getCarrier() {
    return carrier;
  }
  
  /**
   * 使当前脚本处于等待状态，可被signal()信号唤起
   */
  public final void awaitSignal() {
    synchronized (lock) {
      try {
        lock.wait();
      } catch (InterruptedException ex) {
        ConsoleForm.logWarning("Script wait", ex);
      }
    }
  }
  
  /**
   * 唤醒处于等待状态的脚本
   */
  public final void signal() {
    synchronized (lock) {
      // notify wakes only one waiting thread, and a signal sent while nothing waits is lost.
      lock.notify();
    }
  }
  
  /**
   * 停止脚本的执行
   */
  public final void stop() {
    try {
      finish(null);
    } catch (ScriptException ex) {
      ConsoleForm.logWarning(name + " script exit", ex);
    } finally {
      thread = null;
      // Waking the lock lets a script blocked in awaitSignal return so it can end.
      signal();
    }
  }
}
