/*
 * Starts the headless MicroEmulator with MainMIDlet once per JVM, then polls every 50 ms, up to
 * 200 times, for the MIDlet instance, which is returned even if still null.
 */
package com.ea.product;

import org.microemu.app.Headless;

// 测试用: 在 MicroEmulator (无窗口) 中启动一次 MainMIDlet, 所有测试共用
public final class Emulator {
    private static boolean started;

    public static synchronized MainMIDlet start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "com.ea.product.MainMIDlet"});
        }
        for (int i = 0; i < 200 && MainMIDlet.getInstance() == null; i++) {
            Thread.sleep(50);
        }
        return MainMIDlet.getInstance();
    }
}
