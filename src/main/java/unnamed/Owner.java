package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图人物的主人 (Npc): 接收人物碰到的事件 (invoke("stepnpc"/"sfenemy", null)), 可以自己画人物
 */
public interface Owner extends CommandHandler {
    /**
     * 在人物的位置画; 返回 true 时不再画人物动画
     */
    boolean paintNpc(Graphics g);
}
