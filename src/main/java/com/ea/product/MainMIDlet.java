package com.ea.product;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏的 MIDlet, 程序从这里启动
public class MainMIDlet extends MIDlet {
    private static MainMIDlet instance;

    public MainMIDlet() {
        instance = this;
    }

    public static MainMIDlet getInstance() {
        return instance;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    // 退出程序
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
