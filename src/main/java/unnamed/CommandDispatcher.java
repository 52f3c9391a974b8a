/*
 * Sends the shared game requests over MainMIDlet.connection and opens the shared pick-list popup
 * and the mail editor. The singleton instance remembers the NPC dialog shown last, so clearAnswers
 * can stop the ScriptRunner stored in that dialog's binding under "script". The list builders load
 * the "ptst" popup through openList, fill its "ptlt" list with rows carrying "left" and "right"
 * values, and then show it.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Enumeration;

// 各模块共用的几个动作: 任务的接受与交付、邮件翻页与回信、查看玩家、宠物和宠物技能的选择列表, 以及 NPC 对话框
public final class CommandDispatcher {
    public static CommandDispatcher instance = new CommandDispatcher();
    /**
     * This is read once at class load, so later reassignments of MainMIDlet.connection are not
     * seen here.
     */
    private static Connection2 connection = MainMIDlet.connection;
    // 显示着、脚本在等玩家回答的 NPC 对话框
    private Panel dialog;

    // NPC 对话框显示后: 记下它并重绘它所在的区域
    public static void refreshNavButtons(Panel panel) {
        // This replaces any dialog tracked before, so clearAnswers stops only the script of the
        // last dialog.
        instance.dialog = panel;
        UiManager.getCanvas().repaintRegion(panel.getAbsoluteLeft(), panel.getAbsoluteTop(), panel.width, panel.height);
    }

    // 回主菜单时结束还在等回答的对话脚本
    public final void clearAnswers() {
        // A dialog with no binding, or a binding with no script, is simply forgotten.
        if (this.dialog != null && this.dialog.getBinding() != null) {
            ScriptRunner runner = (ScriptRunner) this.dialog.getBinding().getValue("script");
            if (runner != null) {
                runner.stop();
            }
        }
        this.dialog = null;
    }

    // 接受任务 (8/1)
    public static void acceptTask(Quest task) {
        connection.createPacket((byte) 8, (byte) 1).writeInt(task.getId()).send();
    }

    // 交付任务 (8/4)
    public final void payTask(Quest task) {
        // Like acceptTask, this request carries only the quest id as an int after the channel and
        // sub-id pair.
        connection.createPacket((byte) 8, (byte) 4).writeInt(task.getId()).send();
    }

    // 查看其他玩家 (2/11), 回复 523 打开 ckzb
    public static void sendMemberAction(String name, int roleId) {
        connection.createPacket((byte) 2, (byte) 11).writeString(name).writeInt(roleId).send();
    }

    // 取邮件列表的一页 (11/2), offset 为该页第一封的序号, 回复 2818
    public static void sendCurrencyAction(int offset) {
        connection.createPacket((byte) 11, (byte) 2).writeInt(offset).send();
    }

    // 回信: 打开写信界面并填好收信人
    public static void openMessageScreen(String name) {
        MailController.getInstance().reset();
        DataNode mail = new DataNode();
        // Fills itm0 to itm3 with empty BagEntry values before the editor screen is bound to this
        // node.
        for (int i = 0; i < 4; i++) {
            mail.setValue("itm" + i, new BagEntry());
        }
        Widget screen = MainMIDlet.showScreen("msed", mail);
        ((ActionWidget) screen.findByName("snam")).setText(name);
    }

    // 选宠物的列表 (ptst), params 里有选中后用的 opttag
    public static void showObjectList(String title, String leftTitle, String rightTitle, DataNode params) {
        Panel panel = openList(title, leftTitle, rightTitle, params);
        FlowContainer list = (FlowContainer) panel.findByName("ptlt");
        for (Enumeration e = Player.mainPlayer.companions.elements(); e.hasMoreElements();) {
            Ghost pet = (Ghost) e.nextElement();
            // Each companion is itself the row's data: its name and grade are written into it as
            // left and right, and the pet is the row's key.
            pet.setValue("left", pet.getName());
            pet.setValue("right", pet.getGrade());
            list.addItemByKey(pet);
        }
        MainMIDlet.show(panel);
    }

    // 选宠物技能的列表 (ptst), 选中后对 pet 发 13/16; activeOnly 时只列主动技能
    public static void showSkillList(Ghost pet, String title, String leftTitle, String rightTitle, boolean activeOnly) {
        Panel panel = openList(title, leftTitle, rightTitle, pet);
        FlowContainer list = (FlowContainer) panel.findByName("ptlt");
        for (ListNode node = pet.getSkills().first(); node != null; node = node.next()) {
            ItemInfo skill = (ItemInfo) node;
            // A skill is passive when its zylx value is bdjn. Passive skills are left out only
            // when activeOnly is set.
            boolean passive = "bdjn".equals(skill.getString2("zylx"));
            if (activeOnly && passive) {
                continue;
            }
            skill.setValue("left", skill.getName());
            skill.setValue("right", passive ? "被动" : "主动");
            list.addItemByKey(skill);
        }
        MainMIDlet.show(panel);
    }

    private static Panel openList(String title, String leftTitle, String rightTitle, DataNode binding) {
        // The binding becomes the popup's data, so the skill list is bound to the pet and the pet
        // list to the caller's params.
        Panel panel = UiManager.loadPopup("ptst", binding);
        ((ActionWidget) panel.findByName("title")).setText(title);
        ((Label) panel.findByName("ltme")).setText(leftTitle);
        ((Label) panel.findByName("rtme")).setText(rightTitle);
        return panel;
    }
}
