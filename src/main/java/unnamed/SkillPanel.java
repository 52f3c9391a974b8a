package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 生活技能类界面逻辑处理。
 */
public final class SkillPanel implements ActionListener, CommandListener2, KeyListener, GameListener, PacketListener {

  protected GameObject selectedItem;
  private String tagName = "";
  private Section selectedGroup;
  private GameObject selectedProduct;
  private static MenuHost menuHost = MainMIDlet.host;
  private SkillItem selectedOdesSkill;
  private SkillItem selectedSkillItem;
  private String filterType = "";

  private String currentSkillName = "";
  private int currentSkillLevel = 0;
  private Object studyRows[][];
  public static Hashtable shortcutKeys = new Hashtable(); // 快捷键，数字键1,3,7,9
  public static final int shortcutSlots[] = {1, 3, 7, 9};

  public static SkillPanel instance;

  public static SkillPanel getInstance() {
    if(instance == null) {
      instance = new SkillPanel();
    }
    return instance;
  }

  public final boolean invoke(Object o, Object args[]) {
    if("go".equals(o) && ("skll".equals((String) args[0]))) {
      selectedOdesSkill = null;
      selectedItem = null;
      UiElement skll = MainMIDlet.openWindow("skll", Player.current);
      ItemList g = (ItemList) skll.find("scil");
      // 生活技能列表
      GameObject o2;
      for(Enumeration e = Player.current.lifeSkills.elements(); e.hasMoreElements();) {
        if((o2 = (GameObject) e.nextElement()) == null) {
          break;
        }
        o2.put("left", o2.getName());
        o2.put("mid", o2.getGradeText());
        o2.put("right", "" + o2.textOf("sld") + "/" + o2.textOf("msld"));
        g.addItem(o2);
      }
      // 战斗技能列表
      ItemList other = (ItemList) skll.find("others");
      for(Enumeration e = Player.current.skills.elements(); e.hasMoreElements();) {
        SkillItem item = (SkillItem) e.nextElement();
        if(item == null) {
          break;
        }
        if(item.byteOf("caus") == 0) {
          continue;
        }
        String tp = item.textOf("type");
        if(!("fq".equals(tp) || "bp".equals(tp) || "qt".equals(tp))) {
          continue;
        }
        item.put("left", item.getName());
        item.put("right", item.getGradeText());
        other.addItem(item);
      }
      return true;
    }

    if(handleSkillCommand(o, args)) {
      return true;
    }

    UiElement scst = MainMIDlet.findWindow("scst");
    if(scst != null) {
      if("des".equals(o)) {
        // 查看生活技能信息
        selectedItem = (GameObject) args[0];
        Label label = (Label) scst.find("pslver");
        label.setText(selectedItem.getString("slver"));
        label = (Label) scst.find("pexp");
        label.setText(selectedItem.getString("exp"));
        return true;
      } else if("sitem".equals(o)) {
        // 学习／升级 我会的技能
        selectedItem = (GameObject) args[0];
        PopupPanel scmu = ((Form2) scst).getPopup("scmu");
        byte grade = (byte) selectedItem.getInt("grade");
        PageNav.setMenuItems(scmu, new String[]{
              grade <= 0 ? "study" : "upgra"},
            new String[]{
              grade > 0 ? "study" : "upgra"});
        MainMIDlet.showPopup(scmu);
        return true;
      } else if("detail".equals(o)) {
        if(selectedItem != null) {
          MainMIDlet.showMessage(selectedItem.getString("desc"));
        }
        return true;
      } else if("study".equals(o) || "upgrage".equals(o)) {
        if(selectedItem != null) {
          menuHost.newPacket((byte) 6, (byte) 3).writeString(selectedItem.getString("tag")).send();
        }
        return true;
      }
    }

    if(handleRecipeCommand(o, args)) {
      return true;
    }

    Form2 prgdForm = UiManager.currentForm();
    if("prgd".equals(prgdForm.name)) {
      if("scnumber".equals(o)) {
        NumberField nf = (NumberField) prgdForm.find("scnum");
        MainMIDlet.openInput("", 1, nf.getMaxLength(), nf, null);
        return true;
      } else if(MainMIDlet.handleInput(o, args)) {
        return true;
      } else if("selt".equals(o)) {
        Group group = (Group) prgdForm.find("group");
        Section newGroup = group.getSelected();
        if(selectedGroup != newGroup) {
          selectedGroup = newGroup;
          refreshPageNames();
        }
        return true;
      } else if("produce".equals(o)) {
        // 开始生产
        Attributes data = UiManager.currentForm()
          .getData();
        int pknum = Integer.parseInt(((NumberField) prgdForm.find("scnum"))
            .getText());
        if(pknum <= 0) {
          MainMIDlet.showMessage("当前物品生产数量为0，不能生产");
          return true;
        }
        data.putInt("curgauge", 0);
        data.putInt("maxgauge", 100);
        data.putInt("curnum", 0);
        data.putInt("maxnum", pknum);
        data.put("numb", "" + 0 + "/" + pknum);
        UiElement progress = MainMIDlet.openPopup("stpr", data);
        ((Gauge) progress.find("gaug")).setProgress(0, 100);
        ((Gauge) progress.find("gaug")).setText("0");
        ((TextComponent) progress.find("name")).setText(data.getString("name"));
        Preferences.instance.schedule(this, 5256192, 0L, 160L);
        return true;
      } else if("stop".equals(o)) {
        // 停产
        Preferences.instance.cancel(this, 5256192);
        MainMIDlet.closeTopPopup();
        refreshPageNames();
        return true;
      }
    }

    if(handleXinfaCommand(o, args)) {
      return true;
    }

    // 生活技能学习界面
    UiElement fcsk = MainMIDlet.findWindow("fcsk");
    if(fcsk != null) {
      Attributes attr = fcsk.getData();

      if("gdes".equals(o)) {
        // 查看描述
        SkillItem item = (SkillItem) args[0];

        selectedSkillItem = item;
        attr.put("suoxll", item.get("suoxll"));
        attr.put("suoexp", item.get("suoexp"));
        attr.put("suobg", item.get("suobg"));
        return true;
      } else if("menu".equals(o)) {
        selectedSkillItem = (SkillItem) args[0];
        PopupPanel ctu = MainMIDlet.popupOf(fcsk, "menu");
        PageNav.setMenuItems(ctu, new String[]{
              selectedSkillItem.intOf("grade") == 0 ? "study" : "upgra"},
            new String[]{
              selectedSkillItem.intOf("grade") == 0 ? "upgra" : "study"});
        MainMIDlet.showPopup(ctu);
        return true;
      } else if("study".equals(o)) {
        // 学习
        if(selectedSkillItem == null) {
          return true;
        }
        menuHost.newPacket((byte) 6, (byte) 14)
          .writeInt(selectedSkillItem.getId()).send();
        return true;
      } else if("mes".equals(o)) {
        // 显示提示信息
        MainMIDlet.showDialog(selectedSkillItem.getDescription(), new String[]{
          "返回"}, new String[]{
          "close"});
        return true;
      }
    }

    return false;
  }

  public final boolean handleXinfaCommand(Object o, Object args[]) {
    UiElement xfxx = MainMIDlet.findWindow("xfxx");
    if(xfxx == null) {
      return false;
    }
    Attributes attr = xfxx.getData();
    if("stuxf".equals(o)) {
      if("".equals(currentSkillName)) {
        return true;
      }

      menuHost.newPacket((byte) 6, (byte) 11).writeString(currentSkillName).writeInt(
          currentSkillLevel).send();
    } else if("stud".equals(o)) {
      int i = Integer.parseInt((String) args[0]);
      currentSkillName = (String) studyRows[i][0];
      currentSkillLevel = 0;
      // 以下代码主要实现“选择心法－取得等级－打开心法就显示心法说明”的功能
      String tempName;
      for(int j = 0; j < Player.current.xinfaList.length; j++) {
        tempName = (String) Player.current.xinfaList[j][0];
        if(tempName.equals(currentSkillName)) {
          currentSkillLevel = ((Integer) Player.current.xinfaList[j][1]).intValue();
          break;
        }
      }

      String describe = buildSkillDescription(i);
      MainMIDlet.showDialog(describe, new String[]{"学习"}, new String[]{"stuxf"});
    } else if("gpri".equals(o)) {
      int i = Integer.parseInt((String) args[0]);
      attr.put("gname", TextUtil.displayName((String) studyRows[i][0]));
      attr.put("stexp", studyRows[i][1]);
      attr.put("stpri", studyRows[i][2]);

      currentSkillName = (String) studyRows[i][0];
      currentSkillLevel = 0;
      // 以下代码主要实现“选择心法－取得等级－打开心法就显示心法说明”的功能
      String tempName;
      for(int j = 0; j < Player.current.xinfaList.length; j++) {
        tempName = (String) Player.current.xinfaList[j][0];
        if(tempName.equals(currentSkillName)) {
          currentSkillLevel = ((Integer) Player.current.xinfaList[j][1]).intValue();
          break;
        }
      }
    } else if("gdes".equals(o)) {
      // 查看描述
      SkillItem item = (SkillItem) args[0];
      if(item.isClosed()) {
        return true;
      }

      String name = "";
      if(!item.isClosed()) {
        name = item.getName();
      }
      attr.put("gname", name);
      currentSkillName = "";
    } else if("mes".equals(o)) {
      // 显示提示信息
      currentSkillName = "";
      SkillItem item = (SkillItem) args[0];
      if(item.isClosed()) {
        return true;
      }
      MainMIDlet.showDialog(item.getDescription(), new String[]{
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
    StringBuffer buf = new StringBuffer();
    String name = (String) Player.current.xinfaList[index][0];
    if(index == 0) {
      buf.append("主心法:");
    }
    buf.append(TextUtil.displayName(name)).append("<br/>");
    buf.append(SkillItem.formatField("等级", Player.current.xinfaList[index][1]));
    buf.append(UiManager.getText(name));
    return buf.toString();
  }

  private boolean handleSkillCommand(Object o, Object args[]) {
    UiElement skll = MainMIDlet.findWindow("skll");
    if(skll == null) {
      return false;
    }

    Attributes attr = skll.getData();

    if("cgsk".equals(o)) {
      // 切换快捷技能盘
      ButtonContainer inar = (ButtonContainer) skll.find("inar");
      Navigator n = (Navigator) inar.getFocused().getTarget();
      n.switchPage();
      return true;
    } else if("odes".equals(o)) {
      // 打开描述
      selectedOdesSkill = (SkillItem) args[0];
      attr.put("odes", selectedOdesSkill.getDescription());
    } else if("gxfi".equals(o)) {
      // 显示心法说明
      String s = (String) args[0];
      int index = Integer.parseInt(s.substring(2));
      attr.put("desc", buildSkillDescription(index));
    } else if("use".equals(o)) {
      // 使用技能
      if(selectedOdesSkill == null) {
        return true;
      }

      menuHost.newPacket((byte) 6, (byte) 1).writeInt(selectedOdesSkill.getId())
        .send();
      return true;
    } else if("setk".equals(o)) {
      // 设置快捷技能
      PopupPanel keyPage = ((Form2) skll).getPopup("skey");
      MainMIDlet.showPopup(keyPage);
      return true;
    } else if("set".equals(o)) {
      Integer key = Integer.valueOf((String) args[0]);
      // 是否主动技能
      byte cal = selectedOdesSkill.byteOf("caus");
      if(cal == 0) {
        MainMIDlet.showDialog(UiManager.getText("shortkey_msg0"), new String[]{
          "返回"}, new String[]{
          "close"});
        return true;
      }
      String zylx = selectedOdesSkill.textOf("zylx");
      if("bdjn".equals(zylx) || "huic".equals(zylx)) {
        MainMIDlet.showDialog(UiManager.getText("shortkey_msg1"), new String[]{
          "返回"}, new String[]{
          "close"});
        return true;
      }

      shortcutKeys.put(key, new Integer(selectedOdesSkill.getId()));

      NetPacket ndp = menuHost.newPacket((byte) 2, (byte) 22);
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
        if((skillId == null) || (skillId.intValue() == 0)) {
          buf.append("无");
        } else {
          SkillItem skill = (SkillItem) Player.current.skills.get(skillId);
          buf.append(skill.getName());
        }
        if(i < (shortcutSlots.length - 1)) {
          buf.append("<br/>");
        }
      }

      MainMIDlet.showDialog(buf.toString(), new String[]{
        "返回"}, new String[]{
        "close"});
      return true;
    } else if("gdes".equals(o)) {
      selectedOdesSkill = null;
      SkillItem item = (SkillItem) args[0];
      selectedOdesSkill = item;
      attr.put("desc", item.getDescription());
    } else if("menu".equals(o)) {
      String menu = (String) args[0];
      if("rosk".equals(menu)) {
        if(selectedOdesSkill == null || selectedOdesSkill.isClosed()) {
          return true;
        }
        PopupPanel mn = ((Form2) skll).getPopup("rosk");
        MainMIDlet.showPopup(mn);
        return true;
      }
    } else if("sclb".equals(o)) {
      // 合成界面 １级界面
      selectedProduct = null;
      selectedItem = (GameObject) args[0];
      tagName = selectedItem.textOf("tag");
      filterType = ""; // 每次进入，清除过滤类型
      PageNav.instance.reset();

      if("sl".equals(tagName)) {
        PopupPanel scme = ((Form2) skll).getPopup("scme");
        ((TextComponent) scme.find("sl")).setVisible(true);
        ((TextComponent) scme.find("fm")).setVisible(false);
        ((TextComponent) scme.find("ck")).setVisible(false);
        ((TextComponent) scme.find("pr")).setVisible(false);
        MainMIDlet.showPopup(scme);
      } else if("fm".equals(tagName)) {
        PopupPanel scme = ((Form2) skll).getPopup("scme");
        ((TextComponent) scme.find("fm")).setVisible(true);
        ((TextComponent) scme.find("sl")).setVisible(false);
        ((TextComponent) scme.find("ck")).setVisible(false);
        ((TextComponent) scme.find("pr")).setVisible(false);
        MainMIDlet.showPopup(scme);
      } else if("ck".equals(tagName)) {
        PopupPanel scme = ((Form2) skll).getPopup("scme");
        ((TextComponent) scme.find("ck")).setVisible(true);
        ((TextComponent) scme.find("sl")).setVisible(false);
        ((TextComponent) scme.find("fm")).setVisible(false);
        ((TextComponent) scme.find("pr")).setVisible(false);
        MainMIDlet.showPopup(scme);
      } else if("pr".equals(tagName)) {
        PopupPanel scme = ((Form2) skll).getPopup("scme");
        ((TextComponent) scme.find("pr")).setVisible(true);
        ((TextComponent) scme.find("ck")).setVisible(false);
        ((TextComponent) scme.find("sl")).setVisible(false);
        ((TextComponent) scme.find("fm")).setVisible(false);
        MainMIDlet.showPopup(scme);
      } else {
        menuHost.newPacket((byte) 6, (byte) 4)
          .writeString(tagName).send();
      }
      return true;
    } else if("gather".equals(o)) {
      if(Preferences.instance.isScheduled(this, 5256448)) {
        return true;
      }
      menuHost.newPacket((byte) 6, (byte) 9)
        .writeString(tagName).send();
    } else if("makepr".equals(o)) {
      // 生产界面
      menuHost.newPacket((byte) 6, (byte) 5)
        .writeString(tagName).writeString("").writeShort(PageNav.instance.getPage()).send();
      return true;
    } else if("seltftype".equals(o)) {
      filterType = ((Attributes) args[1]).getString("tag");
      // 分类切换
      menuHost.newPacket((byte) 6, (byte) 5)
        .writeString((String) args[0]).writeString(filterType).writeShort(PageNav.instance.getPage()).send();
      return true;
    } else if("forgetskill".equals(o)) {
      // 遗忘技能
      menuHost.newPacket((byte) 2, (byte) 12)
        .writeString(tagName).send();

      return true;
    } else {
      return false;
    }
    return true;
  }

  private boolean handleRecipeCommand(Object o, Object args[]) {
    Form2 form = UiManager.currentForm();
    if(!"sclt".equals(form.name)) {
      return false;
    }

    if("selectpf".equals(o)) {
      selectedProduct = (GameObject) args[0];
      PopupPanel scmu = form.getPopup("scmu");
      scmu.find("pgup").setVisible(PageNav.instance.hasPrevious());
      scmu.find("pgdw").setVisible(PageNav.instance.hasNext());
      scmu
        .find("jump")
        .setVisible(PageNav.instance.canJump());
      MainMIDlet.showPopup(scmu);
    } else if("mesg".equals(o)) {
      Messages.request(selectedProduct.getId());
    } else if("produ".equals(o)) {
      // 打开制造界面
      if(selectedProduct == null) {
        return true;
      }

      Form2 prgd = (Form2) MainMIDlet.openWindow("prgd",
          selectedProduct);

      ((TextComponent) prgd.find("name")).setText(selectedProduct
        .getName());

      Collection compos = (Collection) selectedProduct
        .get("clist");
      int i = 0;
      ListNode node = compos.first();
      while(node != null) {
        GameObject cptn = (GameObject) node;
        TextComponent uicl = (Label) prgd
          .find(new String("cl" + i));
        if(uicl != null) {
          uicl.setText(cptn.getName());
        }
        uicl = (Label) prgd.find(new String("nm" + i));
        if(uicl != null) {
          uicl.setText(cptn.textOf("num") + "/" + cptn.textOf("pknum0"));
        }
        node = node.next();
        i++;
      }

      if(selectedProduct.byteOf("flag") == 0) {
        ((Label) prgd.find("cllv")).setVisible(false);
        ((Group) prgd.find("group")).setVisible(false);
      } else {
        Group group = (Group) prgd.find("group");
        Section pj0 = (Section) prgd.find("pj0");
        group.select(pj0, true);
        selectedGroup = pj0;
      }

      ((NumberField) prgd.find("scnum")).setText("1");

    } else if("pgup".equals(o)) {
      // 上一页
      if(PageNav.instance.hasPrevious()) {
        menuHost.newPacket((byte) 6,
            (byte) 5).writeString(tagName).writeString(filterType)
          .writeShort(PageNav.instance.previousPage()).send();
      }
    } else if("pgdw".equals(o)) {
      // 下一页
      if(PageNav.instance.hasNext()) {
        menuHost.newPacket((byte) 6,
            (byte) 5).writeString(tagName).writeString(filterType)
          .writeShort(PageNav.instance.nextPage()).send();
      }
    } else if("jump".equals(o)) {
      // 转页
      MainMIDlet.openInput("", 1, PageNav.instance.getInputLimit(), null,
          "输入页码");
    } else if(MainMIDlet.handleInput(o, args)) {
      return true;
    } else if("onac".equals(o)) {
      int v = MainMIDlet.getInputNumber();
      if((v > 0) && (v <= PageNav.instance.pageCount)) {
        PageNav.instance.page = v;
        menuHost.newPacket((byte) 6,
            (byte) 5).writeString(tagName).writeString(filterType)
          .writeShort(PageNav.instance.getPage()).send();
      }
      return true;
    } else {
      return false;
    }
    return true;
  }

  private static void refreshPageNames() {
    // 按所选级别刷新材料数量
    Form2 prgd = UiManager.currentForm();
    Group group = (Group) prgd.find("group");
    Section section = group.getSelected();

    // 数量恢复为1
    ((NumberField) prgd.find("scnum")).setText("1");

    GameObject gameObject = (GameObject) prgd.getData();
    int index = 0;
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
    Collection compos = (Collection) gameObject
      .get("clist");
    int i = 0;
    ListNode node = compos.first();
    while(node != null) {
      GameObject cptn = (GameObject) node;
      TextComponent uicl = (Label) prgd
        .find(new String("nm" + i));
      if(uicl != null) {
        String needed;
        int flag = cptn.intOf("flag");
        if(flag == 1) {
          needed = cptn.textOf("pknum" + index);
        } else {
          needed = cptn.textOf("pknum0");
        }
        uicl.setText(cptn.textOf("num") + "/"
            + needed);
      }
      node = node.next();
      i++;
    }
  }

  public final boolean handlePacket(NetPacket packet) {
    switch(packet.getCommand()) {
      case 1535: {
        // 技能数据
        short count = packet.readShort();
        for(int i = 0; i < count; i++) {
          GameObject skill = new SkillItem();
          skill.load(packet.reader.input, "skil");
          Player.current.skills.put(new Integer(skill.getId()), skill);
        }
        return true;
      }
      case 1538: {
        // 生活技能列表
        UiElement scst = MainMIDlet.openWindow("scst", Player.current);
        ItemList nlist = (ItemList) scst.find("nlist");
        byte count = packet.readByte();
        GameObject[] sk = new GameObject[count];
        for(int i = 0; i < count; i++) {
          sk[i] = new GameObject();
          sk[i].load(packet.reader.input, "pskil");
          sk[i].put("left", sk[i].getString("name"));
          sk[i].put("right", sk[i].getString("grade"));
          nlist.addItem(sk[i]);
        }
        return true;
      }
      case 1539: {
        // 升级我会的生活技能
        UiElement scst = MainMIDlet.findWindow("scst");
        GameObject skk = new GameObject();
        skk.load(packet.reader.input, "pskil");
        skk.copyTo(selectedItem);
        selectedItem.put("left", selectedItem
          .getString("name"));
        selectedItem.put("right", selectedItem
          .getString("grade"));
        ((Label) scst.find("pslver"))
          .setText(selectedItem.getString("slver"));
        ((Label) scst.find("pexp")).setText(selectedItem
          .getString("exp"));
        Player.current.updateLifeSkill(skk);
        return true;
      }
      case 1540: {
        // 加工分类菜单
        PopupPanel dxlt = MainMIDlet.openPopup("dxlt", null);
        ItemList nlist = (ItemList) dxlt.find("nmenu");
        nlist.clear();
        short rc = packet.readShort();
        for(int i = 0; i < rc; i++) {
          Attributes skLc = new Attributes();
          String tag = packet.readString();
          String name = packet.readString();
          skLc.put("tag", tag);
          skLc.put("name", name);
          skLc.put("txt", name);
          Command2 command = ((Command2) nlist.addItem(skLc));
          command.setAction("seltftype(" + tagName + ",this.datapd)");
        }
        Attributes skLc = new Attributes();
        skLc.put("txt", "遗忘技能");
        Command2 command = ((Command2) nlist.addItem(skLc));
        command.setAction("forgetskill");
        return true;
      }
      case 1541: {
        // 配方列表
        Form2 prg = UiManager.currentForm();
        if(!"sclt".equals(prg.name)) {
          prg = MainMIDlet.openForm("sclt",
              null);
        }
        ItemList dxhc = (ItemList) prg.find("list");
        PageNav.instance.setup(dxhc, packet.readShort(), packet.readShort(), prg.find("pag"));

        short counts = packet.readShort();
        for(int i = 0; i < counts; i++) {
          GameObject pd = new GameObject();
          pd.setInt("id", packet.readInt());
          pd.setString("name", packet.readString());
          pd.setString("icon", packet.readString());
          pd.setInt("hlz", packet.readShort());
          byte rcon = packet.readByte();
          Collection ls = new Collection();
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
          pd.put("clist", ls);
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
          pd.put("left", pd.get("name"));
          pd.put("right", pd.get("hlz"));
          dxhc.addItem(pd);
        }
        PageNav.instance.refresh(dxhc);
        return true;
      }
      case 1542: {
        SkillItem rt = new SkillItem();
        rt.load(packet.reader.input, "fmla");
        Messages.show(rt.getInfo());
        return true;
      }
      case 1543: {
        // 生产结果
        byte flag = packet.readByte();
        if(flag == 1) {
          selectedItem.setInt("sld",
              packet.readInt());
          selectedItem.put("right",
              "" + selectedItem.intOf("sld") + "/"
                  + selectedItem.intOf("msld"));
        }

        // 刷新数量
        if("prgd"
          .equals(UiManager.currentForm().name)) {
          flag = packet.readByte();
          Collection compos = (Collection) selectedProduct
            .get("clist");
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
              continue;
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
          int curnum = selectedProduct.getInt("curnum");
          int maxnum = selectedProduct.getInt("maxnum");
          if(curnum < maxnum) {
            curnum++;
            if(curnum >= maxnum) {
              // 达到数量，停止生产
              MainMIDlet.closeTopPopup();
              Preferences.instance.cancel(this, 5256192);
              refreshPageNames();
            } else {
              selectedProduct.putInt("curnum", curnum);
              selectedProduct.put("numb", "" + curnum + "/" + maxnum);
              selectedProduct.putInt("curgauge", 0);
              ((Gauge) UiManager.currentPopup().find("gaug")).setText("0");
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
          selectedItem.put("right",
              "" + selectedItem.intOf("sld") + "/"
                  + selectedItem.intOf("msld"));
        }

        fl = packet.readByte();
        if(fl == 0) {
          stopProgress(5256448);
        }

        GameObject gauge = (GameObject) Player.current.get("gauge");
        if((gauge != null) && (!gauge.isClosed())) {
          gauge.setInt("dqjd", 0);
          gauge.setInt("dqcd", 0);
        }
        return true;
      }
      case 1545:
        // 开始采集
        if(MainMIDlet.findWindow("skll") != null) {
          if(!Preferences.instance.isScheduled(this, 5256448)) {
            UiManager.dispatch(new EventMessage("!back"));
            MainMIDlet.openPopup("gath", null);
            initGauge();
            Preferences.instance.schedule(this, 5256448, 0L, 160L);
          }
        }
        return true;
      case 1546: {
        // 打开学习心法界面
        short count = packet.readShort();
        studyRows = new Object[count][3];
        for(int i = 0; i < count; i++) {
          String name = packet.readString();
          int exp = packet.readInt();
          int price = packet.readInt();
          studyRows[i][0] = name;
          studyRows[i][1] = exp + "";
          studyRows[i][2] = price + "";
        }

        Player.current.put("stexp", studyRows[0][1]);
        Player.current.put("stpri", studyRows[0][2]);
        MainMIDlet.openWindow("xfxx", Player.current);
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
        for(int i = 0; i < Player.current.xinfaList.length; i++) {
          if(Player.current.xinfaList[i][0].equals(xinfa)) {
            Player.current.xinfaList[i][1] = new Integer(grade);
            break;
          }
        }

        currentSkillName = xinfa;
        currentSkillLevel = grade;

        Player.current.put("stexp", studyRows[index][1]);
        Player.current.put("stpri", studyRows[index][2]);
        Player.current.selectXinfa("xf" + index);

        UiElement xfxx = MainMIDlet.findWindow("xfxx");
        if(xfxx != null) {
          for(int i = 0; i < Player.current.xinfaSkillIds[index].length; i++) {
            int skillId = Player.current.xinfaSkillIds[index][i];
            GameObject skItem = (SkillItem) Player.current.skills
              .get(new Integer(skillId));
            if(skItem.byteOf("caus") == 1) {
              // 开启战斗技能
              Motion m = skItem.getMotion();
              ((SkillMotion) m).enable();
            }
          }
          Attributes attr = xfxx.getData();
          attr.put("desc", buildSkillDescription(index));
        }
        return true;
      }
      case 1548: {
        int type = packet.readInt();
        String text = packet.readString();
        Notifier.instance.post(type, text);
        return true;
      }
      case 1549: {
        // 打开技能
        int bg = packet.readInt();
        Player.current.putInt("plbg", bg);
        selectedSkillItem = null;
        UiElement fcsk = MainMIDlet.openWindow("fcsk", Player.current);
        ItemList nl = (ItemList) fcsk.find("nlist");
        nl.clear();
        short count = packet.readShort();
        for(int i = 0; i < count; i++) {
          SkillItem skItem = new SkillItem();
          skItem.load(packet.reader.input, "skil");
          int suoxll = packet.readInt();
          int suoexp = packet.readInt();
          int suobg = packet.readInt();
          skItem.put("left", skItem.getName());
          skItem.put("right", skItem.getGradeText());
          skItem.putInt("suoxll", suoxll);
          skItem.putInt("suoexp", suoexp);
          skItem.putInt("suobg", suobg);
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
        selectedSkillItem.putInt("suoxll", suoxll);
        selectedSkillItem.putInt("suoexp", suoexp);
        selectedSkillItem.putInt("suobg", suobg);
        int grade = selectedSkillItem.getNumber("grade");
        grade++;
        selectedSkillItem.setInt("grade", grade);
        selectedSkillItem.put("right", selectedSkillItem.getGradeText());
        UiElement fcsk = MainMIDlet.findWindow("fcsk");
        if(fcsk != null) {
          Attributes attr = fcsk.getData();
          attr.putInt("suoxll", suoxll);
          attr.putInt("suoexp", suoexp);
          attr.putInt("suobg", suobg);
          attr.putInt("plbg", bg);
        }
        return true;
      }
    }
    return false;
  }

  public final boolean filterPacket(NetPacket packet) {
    return false;
  }

  // 采集和某些弹出框的进度条
  private static void initGauge() {
    GameObject gauge = ((GameObject) Player.current.get("gauge"));
    if(gauge == null) {
      gauge = new GameObject();
      Player.current.put("gauge", (Object) gauge);
    }
    Player.current.gaugeVisible = true;
    gauge.setClosed(false);
    gauge.setInt("w", 50);
    gauge.setInt("h", 5);
    gauge.setInt("wk", 18077);
    gauge.setInt("jdt", 65535);
    gauge.setInt("ds", 41193);
    gauge.setInt("dqjd", 0);
    gauge.setInt("dqcd", 0);
  }

  public final void showCreatePop() {
    PopupPanel createPop = new PopupPanel();
    createPop.name = "createnullpop";
    MainMIDlet.showPopup(createPop);
    initGauge();
    Preferences.instance.schedule(this, 5256704, 0L, 100L);
  }

  public final void stopProgress(int eventID) {
    Player.current.gaugeVisible = false;
    Preferences.instance.cancel(this, eventID);
    GameObject gauge = ((GameObject) Player.current.get("gauge"));
    if((gauge != null) && (!gauge.isClosed())) {
      gauge.close();
    }
    UiElement gath = MainMIDlet.findWindow("gath");
    if(gath != null) {
      gath.close();
    }
    gath = MainMIDlet.findWindow("createnullpop");
    if(gath != null) {
      gath.close();
    }
  }

  public final void onProgressDone(int event) {}

  public final boolean onTimerTick(int i) {
    switch(i) {
      case 5256192:
        Form2 prgd = UiManager.currentForm();
        if(!"prgd".equals(prgd.name)) {
          return true;
        }
        UiElement agg = MainMIDlet.findWindow("stpr");
        if(agg != null) {
          Attributes attr = agg.getData();
          int curgauge = attr.getInt("curgauge");
          int maxgauge = attr.getInt("maxgauge");
          if(curgauge < maxgauge) {
            curgauge += 2;
            if(curgauge >= maxgauge) {
              // 到达这里说明某个队列已经完成。
              GameObject cptn = (GameObject) prgd.getData();
              int index = 0;
              if(cptn.intOf("flag") == 1) {
                Section pj0 = (Section) prgd
                  .find("pj0");
                Section pj1 = (Section) prgd
                  .find("pj1");
                Section pj2 = (Section) prgd
                  .find("pj2");
                if(pj0 == selectedGroup) {
                  index = 1;
                } else if(pj1 == selectedGroup) {
                  index = 2;
                } else if(pj2 == selectedGroup) {
                  index = 3;
                }
              }

              menuHost.newPacket((byte) 6,
                  (byte) 7).writeInt(cptn.getId()).writeByte(index).send();
              curgauge = maxgauge;
            }

            attr.putInt("curgauge", curgauge);
            ((Gauge) agg.find("gaug")).setProgress(curgauge, maxgauge);
            ((Gauge) agg.find("gaug")).setText("" + curgauge);
          }
        }
        break;
      case 5256448:
        GameObject gauge = (GameObject) Player.current.get("gauge");
        if((gauge != null) && (!gauge.isClosed())) {
          i = gauge.intOf("dqjd");
          if(i < 100) {
            i += 2;
            if(i >= 100) {
              i = 100;
              // 到达这里则采集结束
              menuHost.newPacket((byte) 6, (byte) 8)
                .writeString(tagName).send();
            }
            gauge.setInt("dqjd", i);
            gauge.setInt("dqcd", i * gauge.intOf("w") / 100);
          }
        }
        break;
      case 5256704:
        gauge = (GameObject) Player.current.get("gauge");
        if((gauge != null) && (!gauge.isClosed())) {
          i = gauge.intOf("dqjd");
          if(i < 100) {
            i += 1;
            if(i >= 100) {
              i = 100;
            }
            gauge.setInt("dqjd", i);
            gauge.setInt("dqcd", i * gauge.intOf("w") / 100);
            if(i == 100) {
              menuHost.newPacket((byte) 12, (byte) 27)
                .writeInt(Player.current.intOf("npcId")).send();
              return true;
            }
          }
        }
    }
    return false;
  }
}
