/*
 * Starts the shared emulator, polls UiManager for a canvas up to 100 times at 50 ms, then checks
 * that this canvas is the display's current screen.
 */
package com.ea.product;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import unnamed.UiManager;

public class MainMIDletTest {
    // startApp 在 MicroEmulator 中运行: 游戏的画布成为当前显示
    @Test
    public void startAppSetsTheCanvasCurrent() throws Exception {
        MainMIDlet midlet = Emulator.start();
        for (int i = 0; i < 100 && !UiManager.hasCanvas(); i++) {
            Thread.sleep(50);
        }
        assertSame(UiManager.getCanvas(), midlet.getDisplay().getCurrent());
    }
}
