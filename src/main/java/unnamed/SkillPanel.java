/*
 * Drives the skill screens of a game client: it reacts to UI commands by sending requests over the
 * shared connection, and it reacts to server packets by filling or refreshing screen lists and
 * data nodes. invoke tries its handlers in a fixed order (skll, scst, sclt, prgd, xfxx, fcsk),
 * each keyed to whether its screen is open or current, and the first match wins. Fields such as
 * selectedItem, selectedProduct, selectedSkillItem, tagName and studyRows link a command to its
 * later reply, so those replies expect the matching selection to have been made first. Production,
 * gathering and the NPC popup run as repeating tasks on WorkerThread.INC_WORKER, and tick advances
 * their gauges and sends a request when one fills.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 生活技能类界面逻辑处理。
 */
public final class SkillPanel implements Task, CommandListener2, PacketHandler {

  /**
   * Life skill entry last chosen through "des", "sitem" or "sclb", and cleared by "go"; replies
   * 1539, 1543 and 1544 write into it, so they rely on an earlier selection.
   */
  protected GameObject selectedItem;
  /**
   * Tag of the life skill chosen by "sclb"; it is sent with the category, production, gather,
   * forget and page requests, and is embedded into each action name built for reply 1540.
   */
  private String tagName = "";
  /**
   * Grade option chosen on the prgd screen; tick compares it by identity with pj0, pj1 and pj2 to
   * pick the grade index it sends.
   */
  private Option selectedGroup;
  /**
   * Recipe chosen in the sclt list; "produ", "mesg" and reply 1543 read it, and it is also the
   * binding of the prgd screen opened from it.
   */
  private GameObject selectedProduct;
  /**
   * Static, so it holds MainMIDlet.connection as it was when this class was initialised; every
   * request below is built from it.
   */
  private static Connection2 menuHost = MainMIDlet.connection;
  /**
   * Combat skill chosen on the skll screen; "use" and "set" do nothing while it is null.
   */
  private ItemInfo selectedOdesSkill;
  /**
   * Skill chosen on the fcsk screen; reply 1550 updates its values and grade in place.
   */
  private ItemInfo selectedSkillItem;
  /**
   * Category tag picked from the 1540 menu; "sclb" empties it so that every new skill starts
   * unfiltered, and page requests send it along with tagName.
   */
  private String filterType = "";

  /**
   * Name and level of the chosen technique on the xfxx screen; "stuxf" sends both and does nothing
   * while the name is empty.
   */
  private String currentSkillName = "";
  private int currentSkillLevel = 0;
  /**
   * One row per technique from reply 1546, holding {name, exp as String, price as String}; "stud"
   * and "gpri" index it with the number in args[0], and 1547 rewrites exp and price.
   */
  private Object studyRows[][];
  public static Hashtable shortcutKeys = new Hashtable(); // 快捷键，数字键1,3,7,9
  /**
   * Slot order used both by the 2/22 request and by the "shok" listing.
   */
  public static final int shortcutSlots[] = {1, 3, 7, 9};

  public static SkillPanel instance;

  /**
   * Creates the panel on first call; later calls return the same object.
   */
  public static SkillPanel getInstance() {
    if(instance == null) {
      instance = new SkillPanel();
    }
    return instance;
  }

  /**
   * Returns true once a branch handles the command and false if none does. Command names shared by
   * several screens ("gdes", "menu", "study", "mes") go to the first handler in this order whose
   * screen is present, so reordering the blocks changes which screen gets them.
   */
  public final boolean invoke(Object o, Object args[]) {
    // Only "go" aimed at "skll" opens the skill window; other "go" targets fall through to the
    // later handlers.
    if("go".equals(o) && ("skll".equals((String) args[0]))) {
      selectedOdesSkill = null;
      selectedItem = null;
      Widget skll = MainMIDlet.openWindow("skll", Player.mainPlayer);
      FlowContainer g = (FlowContainer) skll.findByName("scil");
      // 生活技能列表
      GameObject o2;
      // Each tagged life skill becomes a row with its name, grade and "sld/msld" text, for example
      // "30/100"; the loop stops at the first null element.
      for(Enumeration e = Player.mainPlayer.taggedItems.elements(); e.hasMoreElements();) {
        if((o2 = (GameObject) e.nextElement()) == null) {
          break;
        }
        o2.setValue("left", o2.getName());
        o2.setValue("mid", o2.getGrade());
        o2.setValue("right", "" + o2.getString2("sld") + "/" + o2.getString2("msld"));
        g.addItem(o2);
      }
      // 战斗技能列表
      FlowContainer other = (FlowContainer) skll.findByName("others");
      for(Enumeration e = Player.mainPlayer.itemBag.elements(); e.hasMoreElements();) {
        ItemInfo item = (ItemInfo) e.nextElement();
        if(item == null) {
          break;
        }
        // Only items with a non-zero caus and a type of fq, bp or qt are listed as combat skills.
        if(item.getByte("caus") == 0) {
          continue;
        }
        String tp = item.getString2("type");
        if(!("fq".equals(tp) || "bp".equals(tp) || "qt".equals(tp))) {
          continue;
        }
        item.setValue("left", item.getName());
        item.setValue("right", item.getGrade());
        other.addItem(item);
      }
      return true;
    }

    if(handleSkillCommand(o, args)) {
      return true;
    }

    Widget scst = MainMIDlet.findScreen("scst");
    if(scst != null) {
      if("des".equals(o)) {
        // 查看生活技能信息
        selectedItem = (GameObject) args[0];
        Label label = (Label) scst.findByName("pslver");
        label.setText(selectedItem.getString("slver"));
        label = (Label) scst.findByName("pexp");
        label.setText(selectedItem.getString("exp"));
        return true;
      } else if("sitem".equals(o)) {
        // 学习／升级 我会的技能
        selectedItem = (GameObject) args[0];
        Panel scmu = ((Screen2) scst).getWidget("scmu");
        // For a grade of 0 or less, "study" goes in the first list and "upgra" in the second; for
        // a higher grade the two are swapped.
        byte grade = (byte) selectedItem.getInt("grade");
        AccountController.applyEnabled(scmu, new String[]{
              grade <= 0 ? "study" : "upgra"},
            new String[]{
              grade > 0 ? "study" : "upgra"});
        MainMIDlet.show(scmu);
        return true;
      } else if("detail".equals(o)) {
        if(selectedItem != null) {
          MainMIDlet.showMessage(selectedItem.getString("desc"));
        }
        return true;
      } else if("study".equals(o) || "upgrage".equals(o)) {
        if(selectedItem != null) {
          menuHost.createPacket((byte) 6, (byte) 3).writeString(selectedItem.getString("tag")).send();
        }
        return true;
      }
    }

    if(handleRecipeCommand(o, args)) {
      return true;
    }

    // The current screen is assumed non-null; only the prgd screen reaches the branches below.
    Screen prgdForm = UiManager.getCurrentScreen();
    if("prgd".equals(prgdForm.name)) {
      if("scnumber".equals(o)) {
        InputField nf = (InputField) prgdForm.findByName("scnum");
        // The number input is capped by the field's own maximum length.
        MainMIDlet.showNumberInput("", 1, nf.getMaxLength(), nf, null);
        return true;
      } else if(MainMIDlet.handleInputCommand(o, args)) {
        return true;
      } else if("selt".equals(o)) {
        OptionGroup group = (OptionGroup) prgdForm.findByName("group");
        Option newGroup = group.getSelected();
        // Materials are refreshed only when the option object actually changes.
        if(selectedGroup != newGroup) {
          selectedGroup = newGroup;
          refreshPageNames();
        }
        return true;
      } else if("produce".equals(o)) {
        // 开始生产
        DataNode data = UiManager.getCurrentScreen()
          .getBinding();
        // Integer.parseInt throws NumberFormatException if the field text is not a number.
        int pknum = Integer.parseInt(((InputField) prgdForm.findByName("scnum"))
            .getText());
        if(pknum <= 0) {
          MainMIDlet.showMessage("当前物品生产数量为0，不能生产");
          return true;
        }
        // The per-unit gauge runs from 0 to 100; tick adds 2 per run, so one unit takes 50 runs,
        // about 8 seconds at 160 ms.
        data.setValue("curgauge", new Integer(0));
        data.setValue("maxgauge", new Integer(100));
        data.setValue("curnum", new Integer(0));
        data.setValue("maxnum", new Integer(pknum));
        // Counter text starts at "0/pknum", for example "0/5".
        data.setValue("numb", "" + 0 + "/" + pknum);
        Widget progress = MainMIDlet.openPanel("stpr", data);
        ((Slider) progress.findByName("gaug")).setRange(0, 100);
        ((Slider) progress.findByName("gaug")).setText("0");
        ((Label) progress.findByName("name")).setText(data.getString("name"));
        // Repeating task with id 5256192 every 160 ms; "stop" and the final 1543 reply cancel the
        // same id.
        WorkerThread.INC_WORKER.scheduleRepeating(this, 5256192, 0L, 160L);
        return true;
      } else if("stop".equals(o)) {
        // 停产
        WorkerThread.INC_WORKER.cancel(this, 5256192);
        MainMIDlet.closePopup();
        refreshPageNames();
        return true;
      }
    }

    if(handleXfxxCommand(o, args)) {
      return true;
    }

    // 生活技能学习界面
    Widget fcsk = MainMIDlet.findScreen("fcsk");
    if(fcsk != null) {
      DataNode attr = fcsk.getBinding();

      // Handles the skill learning screen; its values are written into the screen's binding.
      if("gdes".equals(o)) {
        // 查看描述
        ItemInfo item = (ItemInfo) args[0];

        selectedSkillItem = item;
        attr.setValue("suoxll", item.getValue("suoxll"));
        attr.setValue("suoexp", item.getValue("suoexp"));
        attr.setValue("suobg", item.getValue("suobg"));
        return true;
      } else if("menu".equals(o)) {
        selectedSkillItem = (ItemInfo) args[0];
        Panel ctu = ((Screen2) fcsk).getWidget("menu");
        // At grade 0 "study" goes in the first list; otherwise "upgra" does.
        AccountController.applyEnabled(ctu, new String[]{
              selectedSkillItem.getInt2("grade") == 0 ? "study" : "upgra"},
            new String[]{
              selectedSkillItem.getInt2("grade") == 0 ? "upgra" : "study"});
        MainMIDlet.show(ctu);
        return true;
      } else if("study".equals(o)) {
        // 学习
        if(selectedSkillItem == null) {
          return true;
        }
        // Sends 6/14 with the skill id; reply 1550 later updates selectedSkillItem.
        menuHost.createPacket((byte) 6, (byte) 14)
          .writeInt(selectedSkillItem.getId()).send();
        return true;
      } else if("mes".equals(o)) {
        // 显示提示信息
        MainMIDlet.showAlert(selectedSkillItem.buildEffectText(), new String[]{
          "返回"}, new String[]{
          "close"});
        return true;
      }
    }

    return false;
  }

  /**
   * Handles commands only while the xfxx screen exists and returns false for any other name;
   * branches that do not return early end with true.
   */
  public final boolean handleXfxxCommand(Object o, Object args[]) {
    Widget xfxx = MainMIDlet.findScreen("xfxx");
    if(xfxx == null) {
      return false;
    }
    DataNode attr = xfxx.getBinding();
    if("stuxf".equals(o)) {
      // An empty name means no technique is chosen; "gdes" and "mes" clear it, so learning needs a
      // new "stud" or "gpri" first.
      if("".equals(currentSkillName)) {
        return true;
      }

      menuHost.createPacket((byte) 6, (byte) 11).writeString(currentSkillName).writeInt(
          currentSkillLevel).send();
    } else if("stud".equals(o)) {
      // args[0] is a row index in text form; the same index is passed to buildSkillDescription,
      // which reads skillTable, so studyRows and skillTable are assumed to share row order.
      int i = Integer.parseInt((String) args[0]);
      currentSkillName = (String) studyRows[i][0];
      currentSkillLevel = 0;
      // 以下代码主要实现“选择心法－取得等级－打开心法就显示心法说明”的功能
      String tempName;
      // Linear search for the player's level in the technique; the level stays 0 when the name is
      // not found.
      for(int j = 0; j < Player.mainPlayer.skillTable.length; j++) {
        tempName = (String) Player.mainPlayer.skillTable[j][0];
        if(tempName.equals(currentSkillName)) {
          currentSkillLevel = ((Integer) Player.mainPlayer.skillTable[j][1]).intValue();
          break;
        }
      }

      String describe = buildSkillDescription(i);
      // The alert's single button fires "stuxf", which sends 6/11 with the name and level found
      // here.
      MainMIDlet.showAlert(describe, new String[]{"学习"}, new String[]{"stuxf"});
    } else if("gpri".equals(o)) {
      // Shows the name, exp and price of the row in the screen binding and selects it, without
      // opening an alert.
      int i = Integer.parseInt((String) args[0]);
      attr.setValue("gname", XmlTextBank.getSkillText((String) studyRows[i][0]));
      attr.setValue("stexp", studyRows[i][1]);
      attr.setValue("stpri", studyRows[i][2]);

      currentSkillName = (String) studyRows[i][0];
      currentSkillLevel = 0;
      // 以下代码主要实现“选择心法－取得等级－打开心法就显示心法说明”的功能
      String tempName;
      for(int j = 0; j < Player.mainPlayer.skillTable.length; j++) {
        tempName = (String) Player.mainPlayer.skillTable[j][0];
        if(tempName.equals(currentSkillName)) {
          currentSkillLevel = ((Integer) Player.mainPlayer.skillTable[j][1]).intValue();
          break;
        }
      }
    } else if("gdes".equals(o)) {
      // 查看描述
      ItemInfo item = (ItemInfo) args[0];
      // Empty items are ignored, so the name is only set for a real entry.
      if(item.isEmpty()) {
        return true;
      }

      String name = "";
      if(!item.isEmpty()) {
        name = item.getName();
      }
      attr.setValue("gname", name);
      currentSkillName = "";
    } else if("mes".equals(o)) {
      // 显示提示信息
      currentSkillName = "";
      ItemInfo item = (ItemInfo) args[0];
      if(item.isEmpty()) {
        return true;
      }
      MainMIDlet.showAlert(item.buildEffectText(), new String[]{
        "返回"}, new String[]{
        "close"});
    } else {
      return false;
    }
    return true;
  }

  /**
   * 构造技能描述。
   */
  private static String buildSkillDescription(int index) {
    // Index 0 gets the main-technique prefix; the text is the technique's display name, a line
    // break, the level attribute from skillTable, and then the UI string keyed by the name.
    StringBuffer buf = new StringBuffer();
    String name = (String) Player.mainPlayer.skillTable[index][0];
    if(index == 0) {
      buf.append("主心法:");
    }
    buf.append(XmlTextBank.getSkillText(name)).append("<br/>");
    buf.append(ItemInfo.getAttribute("等级", Player.mainPlayer.skillTable[index][1]));
    buf.append(UiManager.getString(name));
    return buf.toString();
  }

  /**
   * Handles commands only while the skll screen exists; returns false for unknown names, and
   * branches that do not return early end with true.
   */
  private boolean handleSkillCommand(Object o, Object args[]) {
    Widget skll = MainMIDlet.findScreen("skll");
    if(skll == null) {
      return false;
    }

    DataNode attr = skll.getBinding();

    if("cgsk".equals(o)) {
      // 切换快捷技能盘
      ListView n = (ListView) ((ScrollPane) skll.findByName("inar")).markDirty().getFirstChild();
      // Cycles the quick-skill list to its next page.
      n.activateNextItem();
      return true;
    } else if("odes".equals(o)) {
      // 打开描述
      selectedOdesSkill = (ItemInfo) args[0];
      attr.setValue("odes", selectedOdesSkill.buildEffectText());
    } else if("gxfi".equals(o)) {
      // 显示心法说明
      String s = (String) args[0];
      // The argument carries a two-character prefix before the index, for example "xf3" gives 3;
      // reply 1547 notifies the same "xf" + index key.
      int index = Integer.parseInt(s.substring(2));
      attr.setValue("desc", buildSkillDescription(index));
    } else if("use".equals(o)) {
      // 使用技能
      if(selectedOdesSkill == null) {
        return true;
      }

      // Sends 6/1 with the skill id; the result arrives as 1537 and is posted through Notifier.
      menuHost.createPacket((byte) 6, (byte) 1).writeInt(selectedOdesSkill.getId())
        .send();
      return true;
    } else if("setk".equals(o)) {
      // 设置快捷技能
      Panel keyPage = ((Screen2) skll).getWidget("skey");
      MainMIDlet.show(keyPage);
      return true;
    } else if("set".equals(o)) {
      if(selectedOdesSkill == null) {
        return true;
      }
      // args[0] is the slot number as text, for example "7".
      Integer key = Integer.valueOf((String) args[0]);
      // 是否主动技能
      byte cal = selectedOdesSkill.getByte("caus");
      // Passive skills (caus 0) cannot be bound to a key.
      if(cal == 0) {
        MainMIDlet.showAlert(UiManager.getString("shortkey_msg0"), new String[]{
          "返回"}, new String[]{
          "close"});
        return true;
      }
      String zylx = selectedOdesSkill.getString2("zylx");
      // Skills whose zylx is bdjn or huic are refused with a second message.
      if("bdjn".equals(zylx) || "huic".equals(zylx)) {
        MainMIDlet.showAlert(UiManager.getString("shortkey_msg1"), new String[]{
          "返回"}, new String[]{
          "close"});
        return true;
      }

      // The put replaces any skill already in that slot; one skill may still sit in several slots.
      shortcutKeys.put(key, new Integer(selectedOdesSkill.getId()));

      // Packet 2/22 holds the slot count, then a (slot, skill id) pair for every slot, with 0 for
      // an empty slot; for example 4, 1, id, 3, 0, 7, 0, 9, 0.
      Packet ndp = menuHost.createPacket((byte) 2, (byte) 22);
      ndp.writeShort(shortcutSlots.length);
      for(int i = 0; i < shortcutSlots.length; i++) {
        ndp.writeInt(shortcutSlots[i]);
        Integer skillId = (Integer) shortcutKeys.get(new Integer(shortcutSlots[i]));
        if(skillId == null) {
          ndp.writeInt(0);
        } else {
          ndp.writeInt(skillId.intValue());
        }
      }
      ndp.send();
    } else if("shok".equals(o)) {
      // 查看快捷技能
      StringBuffer buf = new StringBuffer();
      for(int i = 0; i < shortcutSlots.length; i++) {
        buf.append("数字键").append(shortcutSlots[i]).append(":");
        Integer skillId = (Integer) shortcutKeys.get(new Integer(shortcutSlots[i]));
        // A missing or zero id shows as empty; otherwise the name is looked up in itemBag under
        // the Integer id.
        if((skillId == null) || (skillId.intValue() == 0)) {
          buf.append("无");
        } else {
          ItemInfo skill = (ItemInfo) Player.mainPlayer.itemBag.get(skillId);
          buf.append(skill.getName());
        }
        // The separator goes only between entries, not after the last one.
        if(i < (shortcutSlots.length - 1)) {
          buf.append("<br/>");
        }
      }

      MainMIDlet.showAlert(buf.toString(), new String[]{
        "返回"}, new String[]{
        "close"});
      return true;
    } else if("gdes".equals(o)) {
      selectedOdesSkill = null;
      ItemInfo item = (ItemInfo) args[0];
      selectedOdesSkill = item;
      attr.setValue("desc", item.buildEffectText());
    } else if("menu".equals(o)) {
      String menu = (String) args[0];
      // Only the "rosk" menu is handled, and only for a real selected skill; other menu names end
      // with true and do nothing.
      if("rosk".equals(menu)) {
        if(selectedOdesSkill == null || selectedOdesSkill.isEmpty()) {
          return true;
        }
        Panel mn = ((Screen2) skll).getWidget("rosk");
        MainMIDlet.show(mn);
        return true;
      }
    } else if("sclb".equals(o)) {
      // 合成界面 １级界面
      selectedProduct = null;
      // Choosing a life skill drops any recipe selection and resets paging before the new list is
      // requested.
      selectedItem = (GameObject) args[0];
      tagName = selectedItem.getString2("tag");
      filterType = ""; // 每次进入，清除过滤类型
      AccountController.instance.resetPaging();

      // The four known tags share the scme panel, with only the part that matches the tag made
      // visible; any other tag sends 6/4 with the tag instead.
      if("sl".equals(tagName)) {
        Panel scme = ((Screen2) skll).getWidget("scme");
        scme.findByName("sl").setVisible(true);
        scme.findByName("fm").setVisible(false);
        scme.findByName("ck").setVisible(false);
        scme.findByName("pr").setVisible(false);
        MainMIDlet.show(scme);
      } else if("fm".equals(tagName)) {
        Panel scme = ((Screen2) skll).getWidget("scme");
        scme.findByName("fm").setVisible(true);
        scme.findByName("sl").setVisible(false);
        scme.findByName("ck").setVisible(false);
        scme.findByName("pr").setVisible(false);
        MainMIDlet.show(scme);
      } else if("ck".equals(tagName)) {
        Panel scme = ((Screen2) skll).getWidget("scme");
        scme.findByName("ck").setVisible(true);
        scme.findByName("sl").setVisible(false);
        scme.findByName("fm").setVisible(false);
        scme.findByName("pr").setVisible(false);
        MainMIDlet.show(scme);
      } else if("pr".equals(tagName)) {
        Panel scme = ((Screen2) skll).getWidget("scme");
        scme.findByName("pr").setVisible(true);
        scme.findByName("ck").setVisible(false);
        scme.findByName("sl").setVisible(false);
        scme.findByName("fm").setVisible(false);
        MainMIDlet.show(scme);
      } else {
        menuHost.createPacket((byte) 6, (byte) 4)
          .writeString(tagName).send();
      }
      return true;
    } else if("gather".equals(o)) {
      // Gathering is ignored while this panel has any task scheduled, whatever the task id.
      if(WorkerThread.INC_WORKER.isScheduled(this)) {
        return true;
      }
      // Sends 6/9 with the tag; reply 1545 then opens the gather popup and starts the gauge.
      menuHost.createPacket((byte) 6, (byte) 9)
        .writeString(tagName).send();
    } else if("makepr".equals(o)) {
      // 生产界面
      menuHost.createPacket((byte) 6, (byte) 5)
        .writeString(tagName).writeString("").writeShort(AccountController.instance.pageOffset()).send();
      return true;
    } else if("seltftype".equals(o)) {
      // args[0] is the tag embedded in the action name by reply 1540, and args[1] is the clicked
      // row's data node; like "makepr" and the paging commands, this sends 6/5 with tag, filter
      // and page offset, answered by 1541.
      filterType = ((DataNode) args[1]).getString("tag");
      // 分类切换
      menuHost.createPacket((byte) 6, (byte) 5)
        .writeString((String) args[0]).writeString(filterType).writeShort(AccountController.instance.pageOffset()).send();
      return true;
    } else if("forgetskill".equals(o)) {
      // 遗忘技能
      menuHost.createPacket((byte) 2, (byte) 12)
        .writeString(tagName).send();

      return true;
    } else {
      return false;
    }
    return true;
  }

  private boolean handleRecipeCommand(Object o, Object args[]) {
    // Handles commands only while the current screen is sclt; returns false for unknown names.
    Screen form = UiManager.getCurrentScreen();
    if(!"sclt".equals(form.name)) {
      return false;
    }

    if("selectpf".equals(o)) {
      selectedProduct = (GameObject) args[0];
      Panel scmu = form.getPanel("scmu");
      // Page buttons are shown only when the paging state allows them, for example "jump" only
      // with several pages.
      scmu.findByName("pgup").setVisible(AccountController.instance.hasPrevPage());
      scmu.findByName("pgdw").setVisible(AccountController.instance.hasNextPage());
      scmu
        .findByName("jump")
        .setVisible(AccountController.instance.hasManyPages());
      MainMIDlet.show(scmu);
    } else if("mesg".equals(o)) {
      // Requests details for the chosen recipe by id; reply 1542 shows them.
      PetPanel.sendPageRequest(selectedProduct.getId());
    } else if("produ".equals(o)) {
      // 打开制造界面
      if(selectedProduct == null) {
        return true;
      }

      // Opens prgd bound to the recipe, which is why production progress and 1543 read counts from
      // selectedProduct.
      Screen prgd = MainMIDlet.showScreen("prgd",
          selectedProduct);

      ((Label) prgd.findByName("name")).setText(selectedProduct
        .getName());

      ItemList compos = (ItemList) selectedProduct
        .getValue("clist");
      int i = 0;
      // Component i fills labels cl<i> and nm<i>, the latter as "have/need" from pknum0; a
      // component with no matching label is skipped.
      ListNode node = compos.first();
      while(node != null) {
        GameObject cptn = (GameObject) node;
        Label uicl = (Label) prgd
          .findByName(new String("cl" + i));
        if(uicl != null) {
          uicl.setText(cptn.getName());
        }
        uicl = (Label) prgd.findByName(new String("nm" + i));
        if(uicl != null) {
          uicl.setText(cptn.getString2("num") + "/" + cptn.getString2("pknum0"));
        }
        node = node.next();
        i++;
      }

      // Recipes with flag 0 have no grade choice; otherwise pj0 is preselected and remembered, so
      // tick starts with grade index 1.
      if(selectedProduct.getByte("flag") == 0) {
        ((Label) prgd.findByName("cllv")).setVisible(false);
        ((OptionGroup) prgd.findByName("group")).setVisible(false);
      } else {
        OptionGroup group = (OptionGroup) prgd.findByName("group");
        Option pj0 = (Option) prgd.findByName("pj0");
        group.select(pj0, true);
        selectedGroup = pj0;
      }

      ((InputField) prgd.findByName("scnum")).setText("1");

    } else if("pgup".equals(o)) {
      // 上一页
      if(AccountController.instance.hasPrevPage()) {
        // Sends the offset returned by prevPage only when a previous page exists; "pgdw" does the
        // same with nextPage.
        menuHost.createPacket((byte) 6,
            (byte) 5).writeString(tagName).writeString(filterType)
          .writeShort(AccountController.instance.prevPage()).send();
      }
    } else if("pgdw".equals(o)) {
      // 下一页
      if(AccountController.instance.hasNextPage()) {
        menuHost.createPacket((byte) 6,
            (byte) 5).writeString(tagName).writeString(filterType)
          .writeShort(AccountController.instance.nextPage()).send();
      }
    } else if("jump".equals(o)) {
      // 转页
      MainMIDlet.showNumberInput("", 1, AccountController.instance.getPageCount(), null,
          "输入页码");
    } else if(MainMIDlet.handleInputCommand(o, args)) {
      return true;
    } else if("onac".equals(o)) {
      // The number entered for "jump" is accepted only from 1 to pageCount, for example 3 of 5
      // sets pageIndex to 3 and requests that page.
      int v = MainMIDlet.getInputNumber();
      if((v > 0) && (v <= AccountController.instance.pageCount)) {
        AccountController.instance.pageIndex = v;
        menuHost.createPacket((byte) 6,
            (byte) 5).writeString(tagName).writeString(filterType)
          .writeShort(AccountController.instance.pageOffset()).send();
      }
      return true;
    } else {
      return false;
    }
    return true;
  }

  /**
   * Works on the current screen, which must be prgd with a GameObject binding that holds a
   * "clist".
   */
  private static void refreshPageNames() {
    // 按所选级别刷新材料数量
    Screen prgd = UiManager.getCurrentScreen();
    OptionGroup group = (OptionGroup) prgd.findByName("group");
    Option section = group.getSelected();

    // 数量恢复为1
    ((InputField) prgd.findByName("scnum")).setText("1");

    GameObject gameObject = (GameObject) prgd.getBinding();
    int index = 0;
    // pj0, pj1 and pj2 map to indexes 0, 1 and 2; no selection or an unknown option keeps index 0.
    if(section != null) {
      if("pj0".equals(section.name)) {
        index = 0;
      } else if("pj1".equals(section.name)) {
        index = 1;
      } else if("pj2".equals(section.name)) {
        index = 2;
      }
    }

    // 调整所用材料
    ItemList compos = (ItemList) gameObject
      .getValue("clist");
    int i = 0;
    ListNode node = compos.first();
    while(node != null) {
      GameObject cptn = (GameObject) node;
      Label uicl = (Label) prgd
        .findByName(new String("nm" + i));
      if(uicl != null) {
        String needed;
        // Components with flag 1 have one need per grade; for example pj2 selected reads pknum2,
        // while other components always read pknum0.
        int flag = cptn.getInt2("flag");
        if(flag == 1) {
          needed = cptn.getString2("pknum" + index);
        } else {
          needed = cptn.getString2("pknum0");
        }
        uicl.setText(cptn.getString2("num") + "/"
            + needed);
      }
      node = node.next();
      i++;
    }
  }

  /**
   * Reads must follow the server's field order exactly; returns false for commands handled
   * elsewhere.
   */
  public final boolean tryHandle(Packet packet) {
    switch(packet.getCommand()) {
      case 1535: {
        // 技能数据
        short count = packet.readShort();
        for(int i = 0; i < count; i++) {
          GameObject skill = new ItemInfo();
          skill.load(packet.bundle.reader, "skil");
          Player.mainPlayer.itemBag.put(new Integer(skill.getId()), skill);
        }
        return true;
      }
      case 1538: {
        // 生活技能列表
        Widget scst = MainMIDlet.openWindow("scst", Player.mainPlayer);
        FlowContainer nlist = (FlowContainer) scst.findByName("nlist");
        // Opens scst and fills nlist with each skill's name and grade.
        byte count = packet.readByte();
        GameObject[] sk = new GameObject[count];
        for(int i = 0; i < count; i++) {
          sk[i] = new GameObject();
          sk[i].load(packet.bundle.reader, "pskil");
          sk[i].setValue("left", sk[i].getString("name"));
          sk[i].setValue("right", sk[i].getString("grade"));
          nlist.addItem(sk[i]);
        }
        return true;
      }
      case 1539: {
        // 升级我会的生活技能
        Widget scst = MainMIDlet.findScreen("scst");
        GameObject skk = new GameObject();
        skk.load(packet.bundle.reader, "pskil");
        // Relies on selectedItem set by "sitem"; its row text and labels are then refreshed from
        // its fields.
        skk.copy(selectedItem);
        selectedItem.setValue("left", selectedItem
          .getString("name"));
        selectedItem.setValue("right", selectedItem
          .getString("grade"));
        ((Label) scst.findByName("pslver"))
          .setText(selectedItem.getString("slver"));
        ((Label) scst.findByName("pexp")).setText(selectedItem
          .getString("exp"));
        Player.mainPlayer.addTagged(skk);
        return true;
      }
      case 1540: {
        // 加工分类菜单
        Panel dxlt = MainMIDlet.openPanel("dxlt", null);
        FlowContainer nlist = (FlowContainer) dxlt.findByName("nmenu");
        nlist.clear();
        short rc = packet.readShort();
        for(int i = 0; i < rc; i++) {
          DataNode skLc = new DataNode();
          String tag = packet.readString();
          String name = packet.readString();
          skLc.setValue("tag", tag);
          skLc.setValue("name", name);
          skLc.setValue("txt", name);
          ActionWidget command = (ActionWidget) nlist.addItem(skLc);
          command.setActionName("seltftype(" + tagName + ",this.datapd)");
        }
        DataNode skLc = new DataNode();
        skLc.setValue("txt", "遗忘技能");
        ActionWidget command = (ActionWidget) nlist.addItem(skLc);
        command.setActionName("forgetskill");
        return true;
      }
      case 1541: {
        // 配方列表
        Screen prg = UiManager.getCurrentScreen();
        if(!"sclt".equals(prg.name)) {
          prg = MainMIDlet.showScreen("sclt",
              null);
        }
        FlowContainer dxhc = (FlowContainer) prg.findByName("list");
        AccountController.instance.updatePageLabel(dxhc, packet.readShort(), packet.readShort(), prg.findByName("pag"));

        // Each recipe is an int id, name, icon, short hlz and a byte component count; each
        // component is name, icon, byte num, byte flag, then three shorts for flag 1 or one short
        // otherwise; the recipe then ends with the same flag-and-shorts pattern for pjnum.
        short counts = packet.readShort();
        for(int i = 0; i < counts; i++) {
          GameObject pd = new GameObject();
          pd.setInt("id", packet.readInt());
          pd.setString("name", packet.readString());
          pd.setString("icon", packet.readString());
          pd.setInt("hlz", packet.readShort());
          byte rcon = packet.readByte();
          ItemList ls = new ItemList();
          for(int j = 0; j < rcon; j++) {
            GameObject nd = new GameObject();
            nd.setString("name", packet.readString());
            nd.setString("icon", packet.readString());
            nd.setInt("num", packet.readByte());
            byte index = packet.readByte();
            nd.setInt("flag", index);

            if(index == 1) {
              for(int k = 0; k < 3; k++) {
                nd.setInt("pknum" + k, packet.readShort());
              }
            } else {
              nd.setInt("pknum0", packet.readShort());
            }
            ls.add(nd);
          }
          pd.setValue("clist", ls);
          byte index = packet.readByte();
          pd.setInt("flag", index);
          if(index == 1) {
            for(int k = 0; k < 3; k++) {
              pd.setInt("pjnum" + k,
                  packet.readShort());
            }
          } else {
            pd.setInt("pjnum0", packet.readShort());
          }
          pd.setValue("left", pd.getValue("name"));
          pd.setValue("right", pd.getValue("hlz"));
          dxhc.addItem(pd);
        }
        // Paging is notified only after every row has been added.
        AccountController.instance.onListUpdate(dxhc);
        return true;
      }
      case 1542: {
        ItemInfo rt = new ItemInfo();
        rt.load(packet.bundle.reader, "fmla");
        PetPanel.showDetailBox(rt.buildBriefTooltip());
        return true;
      }
      case 1543: {
        // 生产结果
        byte flag = packet.readByte();
        if(flag == 1) {
          selectedItem.setInt("sld",
              packet.readInt());
          selectedItem.setValue("right",
              "" + selectedItem.getInt2("sld") + "/"
                  + selectedItem.getInt2("msld"));
        }

        // 刷新数量
        if("prgd"
          .equals(UiManager.getCurrentScreen().name)) {
          // The component block is read only while prgd is current, so on other screens the rest
          // of the packet is left unread; the byte variable is reused as the component count.
          flag = packet.readByte();
          ItemList compos = (ItemList) selectedProduct
            .getValue("clist");
          for(int i = 0; i < flag; i++) {
            String nm = packet.readString();
            packet.readString();
            GameObject comp = null;
            for(ListNode node = compos.first(); node != null; node = node.next()) {
              if(nm.equals(((GameObject) node).getName())) {
                comp = (GameObject) node;
                break;
              }
            }
            if(comp == null) {
              comp = new GameObject(); // 不在配方中的材料: 照样读过它的字段
            }
            // 提取数目
            byte curnum = packet.readByte();
            comp.setInt("num", curnum);

            byte index = packet.readByte();
            comp.setInt("flag", index);

            if(index == 1) {
              for(int k = 0; k < 3; k++) {
                comp.setInt("pknum" + k, packet.readShort());
              }
            } else {
              comp.setInt("pknum0", packet.readShort());
            }
          }
          // Counts one finished unit; with maxnum 3 the replies move curnum 0→1, 1→2, and the
          // third one reaches 3, which closes the popup and cancels the task.
          int curnum = selectedProduct.getInt("curnum");
          int maxnum = selectedProduct.getInt("maxnum");
          if(curnum < maxnum) {
            curnum++;
            if(curnum >= maxnum) {
              // 达到数量，停止生产
              MainMIDlet.closePopup();
              WorkerThread.INC_WORKER.cancel(this, 5256192);
              refreshPageNames();
            } else {
              selectedProduct.setValue("curnum", new Integer(curnum));
              selectedProduct.setValue("numb", "" + curnum + "/" + maxnum);
              // The gauge restarts at 0 for the next unit while the task keeps running.
              selectedProduct.setValue("curgauge", new Integer(0));
              ((Slider) UiManager.getCurrentPopup().findByName("gaug")).setText("0");
            }
          }
        }
        return true;
      }
      case 1544: {
        // 采集结果
        byte fl = packet.readByte();
        if(fl == 1) {
          selectedItem.setInt("sld",
              packet.readInt());
          selectedItem.setValue("right",
              "" + selectedItem.getInt2("sld") + "/"
                  + selectedItem.getInt2("msld"));
        }

        // A second byte of 0 ends gathering; either way the gauge is reset to 0, so a continuing
        // round starts again from empty.
        fl = packet.readByte();
        if(fl == 0) {
          stopProgress(5256448);
        }

        GameObject gauge = (GameObject) Player.mainPlayer.getValue("gauge");
        if((gauge != null) && (!gauge.isEmpty())) {
          gauge.setInt("dqjd", 0);
          gauge.setInt("dqcd", 0);
        }
        return true;
      }
      case 1545:
        // 开始采集
        if(MainMIDlet.findScreen("skll") != null) {
          if(!WorkerThread.INC_WORKER.isScheduled(this)) {
            UiManager.handleCommand(new Command2("!back"));
            MainMIDlet.openPanel("gath", null);
            initGauge();
            WorkerThread.INC_WORKER.scheduleRepeating(this, 5256448, 0L, 160L);
          }
        }
        return true;
      case 1546: {
        // 打开学习心法界面
        short count = packet.readShort();
        // Rebuilds the technique rows; the first row's exp and price are copied to the player
        // before xfxx opens.
        studyRows = new Object[count][3];
        for(int i = 0; i < count; i++) {
          String name = packet.readString();
          int exp = packet.readInt();
          int price = packet.readInt();
          studyRows[i][0] = name;
          studyRows[i][1] = exp + "";
          studyRows[i][2] = price + "";
        }

        Player.mainPlayer.setValue("stexp", studyRows[0][1]);
        Player.mainPlayer.setValue("stpri", studyRows[0][2]);
        MainMIDlet.openWindow("xfxx", Player.mainPlayer);
        return true;
      }
      case 1547: {
        // 学习心法
        String xinfa = packet.readString();
        int grade = packet.readInt();
        int exp = packet.readInt();
        int price = packet.readInt();
        // 设置现在学习心法的属性
        int index = 0;
        for(int i = 0; i < studyRows.length; i++) {
          if(studyRows[i][0].equals(xinfa)) {
            studyRows[i][1] = exp + "";
            studyRows[i][2] = price + "";
            index = i;
            break;
          }
        }
        // 设置主角心法的等级
        for(int i = 0; i < Player.mainPlayer.skillTable.length; i++) {
          if(Player.mainPlayer.skillTable[i][0].equals(xinfa)) {
            Player.mainPlayer.skillTable[i][1] = new Integer(grade);
            break;
          }
        }

        currentSkillName = xinfa;
        currentSkillLevel = grade;

        Player.mainPlayer.setValue("stexp", studyRows[index][1]);
        Player.mainPlayer.setValue("stpri", studyRows[index][2]);
        // Notifies the same "xf" + index key that "gxfi" parses.
        Player.mainPlayer.notifyChange("xf" + index);

        Widget xfxx = MainMIDlet.findScreen("xfxx");
        if(xfxx != null) {
          // slotIndex[index] lists the skill ids tied to this technique; each id is expected in
          // itemBag, and skills with caus 1 get an icon refresh.
          for(int i = 0; i < Player.mainPlayer.slotIndex[index].length; i++) {
            int skillId = Player.mainPlayer.slotIndex[index][i];
            GameObject skItem = (ItemInfo) Player.mainPlayer.itemBag
              .get(new Integer(skillId));
            if(skItem.getByte("caus") == 1) {
              // 开启战斗技能
              skItem.notifyChange("icon");
            }
          }
          DataNode attr = xfxx.getBinding();
          attr.setValue("desc", buildSkillDescription(index));
        }
        return true;
      }
      // Both commands carry an int type and a text, which are passed to Notifier unchanged.
      case 1537: // 使用技能的结果, 同 6/12 的提示
      case 1548: {
        int type = packet.readInt();
        String text = packet.readString();
        Notifier.instance.post(type, text);
        return true;
      }
      case 1549: {
        // 打开技能
        int bg = packet.readInt();
        Player.mainPlayer.setValue("plbg", new Integer(bg));
        selectedSkillItem = null;
        // Clears the previous selection, opens fcsk and rebuilds its list; each skill's "skil"
        // block is followed by three ints stored for the detail view.
        Widget fcsk = MainMIDlet.openWindow("fcsk", Player.mainPlayer);
        FlowContainer nl = (FlowContainer) fcsk.findByName("nlist");
        nl.clear();
        short count = packet.readShort();
        for(int i = 0; i < count; i++) {
          ItemInfo skItem = new ItemInfo();
          skItem.load(packet.bundle.reader, "skil");
          int suoxll = packet.readInt();
          int suoexp = packet.readInt();
          int suobg = packet.readInt();
          skItem.setValue("left", skItem.getName());
          skItem.setValue("right", skItem.getGrade());
          skItem.setValue("suoxll", new Integer(suoxll));
          skItem.setValue("suoexp", new Integer(suoexp));
          skItem.setValue("suobg", new Integer(suobg));
          nl.addItem(skItem);
        }
        return true;
      }
      case 1550: {
        // 技能升级后属性变化
        int bg = packet.readInt();
        int suoxll = packet.readInt();
        int suoexp = packet.readInt();
        int suobg = packet.readInt();
        // Expects selectedSkillItem from "menu" or "gdes"; the local grade is raised by exactly
        // one per reply.
        selectedSkillItem.setValue("suoxll", new Integer(suoxll));
        selectedSkillItem.setValue("suoexp", new Integer(suoexp));
        selectedSkillItem.setValue("suobg", new Integer(suobg));
        int grade = selectedSkillItem.getInt2("grade");
        grade++;
        selectedSkillItem.setInt("grade", grade);
        selectedSkillItem.setValue("right", selectedSkillItem.getGrade());
        Widget fcsk = MainMIDlet.findScreen("fcsk");
        if(fcsk != null) {
          DataNode attr = fcsk.getBinding();
          attr.setValue("suoxll", new Integer(suoxll));
          attr.setValue("suoexp", new Integer(suoexp));
          attr.setValue("suobg", new Integer(suobg));
          attr.setValue("plbg", new Integer(bg));
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Always returns false.
   */
  public final boolean tryHandleDefault(Packet packet) {
    return false;
  }

  // 采集和某些弹出框的进度条
  private static void initGauge() {
    // Creates the shared gauge if missing and shows it; dqjd is progress from 0 to 100, and dqcd
    // is the filled length dqjd*w/100 out of w = 50.
    GameObject gauge = ((GameObject) Player.mainPlayer.getValue("gauge"));
    if(gauge == null) {
      gauge = new GameObject();
      Player.mainPlayer.setValue("gauge", (Object) gauge);
    }
    Player.mainPlayer.showGauge = true;
    gauge.setEmpty(false);
    gauge.setInt("w", 50);
    gauge.setInt("h", 5);
    gauge.setInt("wk", 18077);
    gauge.setInt("jdt", 65535);
    gauge.setInt("ds", 41193);
    gauge.setInt("dqjd", 0);
    gauge.setInt("dqcd", 0);
  }

  /**
   * Uses an empty popup named createnullpop as a holder and ticks event 5256704 every 100 ms;
   * stopProgress removes it.
   */
  public final void showCreatePop() {
    Panel createPop = new Panel();
    createPop.name = "createnullpop";
    MainMIDlet.show(createPop);
    initGauge();
    WorkerThread.INC_WORKER.scheduleRepeating(this, 5256704, 0L, 100L);
  }

  /**
   * Hides and clears the gauge, cancels only the given event id, and removes whichever of the gath
   * and createnullpop popups is present.
   */
  public final void stopProgress(int eventID) {
    Player.mainPlayer.showGauge = false;
    WorkerThread.INC_WORKER.cancel(this, eventID);
    GameObject gauge = ((GameObject) Player.mainPlayer.getValue("gauge"));
    if((gauge != null) && (!gauge.isEmpty())) {
      gauge.clear();
    }
    Widget gath = MainMIDlet.findScreen("gath");
    if(gath != null) {
      gath.removeFromParent();
    }
    gath = MainMIDlet.findScreen("createnullpop");
    if(gath != null) {
      gath.removeFromParent();
    }
  }

  /**
   * Does nothing.
   */
  public final void reset(int event) {}

  /**
   * Each case belongs to one event id scheduled elsewhere in this panel; a true result comes only
   * from a production tick off the prgd screen or from the NPC popup reaching 100.
   */
  public final boolean tick(int i) {
    switch(i) {
      case 5256192:
        Screen prgd = UiManager.getCurrentScreen();
        // Production ticks do nothing while another screen is current.
        if(!"prgd".equals(prgd.name)) {
          return true;
        }
        Widget agg = MainMIDlet.findScreen("stpr");
        if(agg != null) {
          DataNode attr = agg.getBinding();
          int curgauge = attr.getInt("curgauge");
          int maxgauge = attr.getInt("maxgauge");
          if(curgauge < maxgauge) {
            // Adds 2 per tick; on reaching the maximum it sends 6/7 with the recipe id and grade
            // (0 without grades, pj0→1, pj1→2, pj2→3) and clamps to the maximum, so no more
            // requests go out until 1543 sets the gauge back to 0.
            curgauge += 2;
            if(curgauge >= maxgauge) {
              // 到达这里说明某个队列已经完成。
              GameObject cptn = (GameObject) prgd.getBinding();
              int index = 0;
              if(cptn.getInt2("flag") == 1) {
                Option pj0 = (Option) prgd
                  .findByName("pj0");
                Option pj1 = (Option) prgd
                  .findByName("pj1");
                Option pj2 = (Option) prgd
                  .findByName("pj2");
                if(pj0 == selectedGroup) {
                  index = 1;
                } else if(pj1 == selectedGroup) {
                  index = 2;
                } else if(pj2 == selectedGroup) {
                  index = 3;
                }
              }

              menuHost.createPacket((byte) 6,
                  (byte) 7).writeInt(cptn.getId()).writeByte(index).send();
              curgauge = maxgauge;
            }

            attr.setValue("curgauge", new Integer(curgauge));
            ((Slider) agg.findByName("gaug")).setRange(curgauge, maxgauge);
            ((Slider) agg.findByName("gaug")).setText("" + curgauge);
          }
        }
        break;
      case 5256448:
        GameObject gauge = (GameObject) Player.mainPlayer.getValue("gauge");
        if((gauge != null) && (!gauge.isEmpty())) {
          // Adds 2 per tick; at 100 it sends 6/8 with the tag and stays full until 1544 resets it;
          // for example dqjd 60 with w 50 gives dqcd 30.
          i = gauge.getInt2("dqjd");
          if(i < 100) {
            i += 2;
            if(i >= 100) {
              i = 100;
              // 到达这里则采集结束
              menuHost.createPacket((byte) 6, (byte) 8)
                .writeString(tagName).send();
            }
            gauge.setInt("dqjd", i);
            gauge.setInt("dqcd", i * gauge.getInt2("w") / 100);
          }
        }
        break;
      case 5256704:
        gauge = (GameObject) Player.mainPlayer.getValue("gauge");
        if((gauge != null) && (!gauge.isEmpty())) {
          i = gauge.getInt2("dqjd");
          if(i < 100) {
            // Adds 1 per 100 ms tick, so it fills in about 10 seconds; at 100 it sends 12/27 with
            // the player's npcId once, since later ticks see i at 100 and skip.
            i += 1;
            if(i >= 100) {
              i = 100;
            }
            gauge.setInt("dqjd", i);
            gauge.setInt("dqcd", i * gauge.getInt2("w") / 100);
            if(i == 100) {
              menuHost.createPacket((byte) 12, (byte) 27)
                .writeInt(Player.mainPlayer.getInt2("npcId")).send();
              return true;
            }
          }
        }
    }
    return false;
  }
}
