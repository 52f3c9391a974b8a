/*
 * Drives a bag and pet-equipment screen named "rlpg" as a lazily created singleton that both
 * consumes UI commands and handles server packets. invoke routes each command string; the "menu"
 * and "mene" commands record which bag entry or equipped item is selected and choose which
 * context-menu entries are visible. Later action commands read that selection and send request
 * packets through the shared sender. tryHandle applies server replies to the main player's slot
 * bags, then refreshes the list and the name, description and price fields. The tab field ties the
 * two halves together: outgoing packets carry it, and refreshes run only for the slot it names.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

public final class PetPanel implements CommandListener2, PacketHandler {

   /**
    * Set by the first getInstance call and reused afterwards; reset clears its state rather than
    * replacing it.
    */
   public static PetPanel instance;
   /**
    * Read from MainMIDlet.connection once, when this class is initialized. Every outgoing packet
    * in this class is created from it.
    */
   private static Connection2 sender = MainMIDlet.connection;
   /**
    * Index of the bag slot now shown, kept within 0 to 3 by the "chag" cycle. It is written as a
    * short into the use, equip, arrange and discard packets.
    */
   private short tab;
   /**
    * Bag entry chosen through "menu". "mene" clears it, so at most one of it and selectedItem is
    * set by the menu commands.
    */
   private BagEntry selectedCard;
   /**
    * Equipped item chosen through "mene", later read by "gmes" and "ulod".
    */
   private ItemInfo selectedItem;


   public static PetPanel getInstance() {
      if(instance == null) {
         instance = new PetPanel();
      }

      return instance;
   }

   /**
    * Returns true when the command was consumed. Shop-popup commands are tried before the page
    * commands, and entry-specific fallbacks such as discard are tried near the end.
    */
   public final boolean invoke(Object command, Object[] args) {
      // Opens the pet picker even when "rlpg" is not open. args[1] becomes "opttag", which
      // handleShopCommand reads once a pet is picked.
      if("go".equals(command) && "ptst".equals((String)args[0])) {
         DataNode params = new DataNode();
         params.setValue("opttag", (String)args[1]);
         params.setValue("usestep", "petlist");
         CommandDispatcher.showObjectList("选择宠物", "宠物名称", "等级", params);
         return true;
      }

      // All remaining commands need the "rlpg" screen and its binding.
      Widget page = MainMIDlet.findScreen("rlpg");
      if(page == null) {
         return false;
      }

      DataNode binding = page.getBinding();
      if(handleShopCommand(command, args)) {
         return true;
      }

      if("mene".equals(command)) {
         // A Player argument ends the command without opening any menu.
         if(args[0] != null && args[0] instanceof Player) {
            return true;
         }

         ItemInfo item = (ItemInfo)args[0];
         if(item.isEmpty()) {
            return true;
         }

         // Only the "mes" and "unl" entries are shown for an equipped item.
         this.selectedCard = null;
         this.selectedItem = item;
         Panel menu = ((Screen)page).getPanel("rpme");
         menu.findByName("mes").setVisible(true);
         menu.findByName("use").setVisible(false);
         menu.findByName("equ").setVisible(false);
         menu.findByName("com").setVisible(false);
         menu.findByName("unl").setVisible(true);
         menu.findByName("dis").setVisible(false);
         menu.findByName("arr").setVisible(false);
         menu.findByName("zdh").setVisible(false);
         MainMIDlet.show(menu);
         return true;
      }

      if("menu".equals(command)) {
         // Tab 3 is reserved for VIP players. Others get the "vipmu" panel, and the selection
         // stays unchanged.
         if(this.tab == 3 && !Player.mainPlayer.isVip()) {
            MainMIDlet.show(((Screen)page).getPanel("vipmu"));
            return true;
         }

         BagEntry entry = (BagEntry)args[0];
         Panel menu = ((Screen)page).getPanel("rpme");
         this.selectedItem = null;
         this.selectedCard = entry;
         // An empty bag cell offers only "arr".
         if(entry.isEmpty()) {
            menu.findByName("mes").setVisible(false);
            menu.findByName("use").setVisible(false);
            menu.findByName("equ").setVisible(false);
            menu.findByName("com").setVisible(false);
            menu.findByName("unl").setVisible(false);
            menu.findByName("dis").setVisible(false);
            menu.findByName("arr").setVisible(true);
            menu.findByName("zdh").setVisible(false);
            MainMIDlet.show(menu);
            return true;
         }

         String category = entry.getString2("cate");
         // Pet equipment shows every entry except "use" and "unl".
         if("pequp".equals(category)) {
            menu.findByName("mes").setVisible(true);
            menu.findByName("use").setVisible(false);
            menu.findByName("equ").setVisible(true);
            menu.findByName("com").setVisible(true);
            menu.findByName("unl").setVisible(false);
            menu.findByName("dis").setVisible(true);
            menu.findByName("arr").setVisible(true);
            menu.findByName("zdh").setVisible(true);
            MainMIDlet.show(menu);
            return true;
         }

         menu.findByName("mes").setVisible(true);
         // "fmla" entries always offer "use". Other entries offer it only when their item reports
         // isUsable, and a "fly" item shows "收回" instead of "使用" while isFlag10 holds.
         if("fmla".equals(category)) {
            menu.findByName("use").setVisible(true);
         } else {
            String subType = entry.getItemType();
            if(((ItemInfo)entry.getItem()).isUsable()) {
               ActionWidget useButton = (ActionWidget)menu.findByName("use");
               if("fly".equals(subType)) {
                  if(Player.mainPlayer.isFlag10()) {
                     useButton.setText("收回");
                  } else {
                     useButton.setText("使用");
                  }
               } else {
                  useButton.setText("使用");
               }

               useButton.setVisible(true);
            } else {
               menu.findByName("use").setVisible(false);
            }
         }

         menu.findByName("equ").setVisible(false);
         menu.findByName("com").setVisible(false);
         menu.findByName("unl").setVisible(false);
         menu.findByName("dis").setVisible(true);
         menu.findByName("arr").setVisible(true);
         menu.findByName("zdh").setVisible(false);
         MainMIDlet.show(menu);
         return true;
      }

      if("chag".equals(command)) {
         if(args.length > 0) {
            // An explicit tab number switches slot directly and refills the list in mode 1 without
            // activating any page widget.
            int newTab = Integer.parseInt((String)args[0]);
            this.tab = (short)newTab;
            fillList(newTab, 1);
         } else {
            // Cycles 0→1→2→3→0, but 3 is reachable only when hasAnyPet holds. For example, from
            // tab 2 with an empty slot-3 bag and no VIP, the tab goes to 3, then falls back to 0
            // and "pag0" is activated.
            ++this.tab;
            if(this.tab == 3) {
               this.tab = (short)(hasAnyPet()?3:0);
            } else if(this.tab > 3) {
               this.tab = 0;
            }

            ((LeafWidget)page.findByName(new StringBuffer().append("pag").append(this.tab).toString())).activate();
         }

         return true;
      }

      if("gde".equals(command)) {
         String name = "";
         // A Player argument blanks "gname" instead of naming an item.
         if(args[0] != null && args[0] instanceof Player) {
            binding.setValue("gname", name);
            return true;
         }

         GameObject item = (ItemInfo)args[0];
         if(!item.isEmpty()) {
            name = item.getName();
         }

         binding.setValue("gname", name);
         return true;
      }

      if("gdes".equals(command)) {
         BagEntry entry = (BagEntry)args[0];
         String name = "";
         if(!entry.isEmpty()) {
            // For example, 5 of an entry named "Potion" gives "Potionx5".
            name = new StringBuffer().append(entry.getItemName()).append("x").append(entry.getShort("num")).toString();
         }

         binding.setValue("gname", name);
         return true;
      }

      if("gmes".equals(command)) {
         // The bag selection takes priority. When nothing is selected, the command is still
         // consumed but nothing opens.
         if(this.selectedCard != null) {
            showDetailBox(this.selectedCard.getDescription());
            return true;
         }

         if(this.selectedItem != null) {
            showDetailBox(this.selectedItem.buildTooltip());
         }

         return true;
      }

      if("puse".equals(command)) {
         // Needs selectedCard from an earlier "menu". Formula entries send their own (6,12)
         // request; every other entry goes through sendUseItem with mode 0, aimed at the main
         // player.
         if("fmla".equals(this.selectedCard.getString2("cate"))) {
            sender.createPacket((byte)6, (byte)12).writeShort(this.tab).writeShort((short)this.selectedCard.getShort("index")).writeInt(this.selectedCard.getItemId()).send();
            return true;
         }

         sendUseItem(this.tab, this.selectedCard, (byte)0, Player.mainPlayer.getId());
         return true;
      }

      if("eequ".equals(command)) {
         sender.createPacket((byte)4, (byte)1).writeShort(this.tab).writeShort(this.selectedCard.getShort("index")).writeInt(this.selectedCard.getItemId()).send();
         return true;
      }

      if("comp".equals(command)) {
         sendNamedAction(this.selectedCard.getItemId(), this.selectedCard.getString2("cate"));
         return true;
      }

      if("ulod".equals(command)) {
         // The equipped item's "type" is mapped to a position string, which is the only payload.
         String position = XmlTextBank.getEquipPosition(this.selectedItem.getString2("type"));
         sender.createPacket((byte)4, (byte)2).writeString(position).send();
         return true;
      }

      if("arra".equals(command)) {
         sender.createPacket((byte)7, (byte)2).writeShort(this.tab).send();
         return true;
      }

      if("remov".equals(command)) {
         // "cid" was copied from each option's id when "dhzb" filled the list. Nothing is sent
         // when no option is selected.
         Widget selected = ((OptionGroup)args[0]).getSelected();
         if(selected != null) {
            int cid = selected.getBinding().getInt("cid");
            sender.createPacket((byte)4, (byte)10).writeInt(this.selectedCard.getItemId()).writeInt(cid).send();
         }

         return true;
      }

      if("dhzb".equals(command)) {
         ItemInfo equip = (ItemInfo)this.selectedCard.getItem();
         // A zero "hsxc" byte shows the "equdh_mes0" alert instead of opening the "zbdh" panel.
         if(equip.getByte("hsxc") == 0) {
            MainMIDlet.showAlert(UiManager.getString("equdh_mes0"), new String[]{"返回"}, new String[]{"close"});
            return true;
         }

         Panel exchangePanel = MainMIDlet.openPanel("zbdh", null);
         FlowContainer choices = (OptionGroup)exchangePanel.findByName("chli");
         choices.markDirty();
         for(ListNode node = equip.getHsxList().first(); node != null; node = node.next()) {
            GameObject option = (GameObject)node;
            String tag = option.getString2("tag");
            int value = option.getInt2("value");
            // Each option's label is the global info text for its tag followed directly by its
            // integer value.
            option.setValue("txt", new StringBuffer().append(XmlTextBank.getGlobalInfo(tag)).append(value).toString());
            option.setInt("cid", option.getId());
            choices.addItem(option);
         }

         return true;
      }

      // Discard and number-input commands reuse the current bag selection.
      if(this.handleItemCommand(command, args, this.selectedCard)) {
         return true;
      }

      if("conbuyvip".equals(command)) {
         // The tag is stored on the player first, and the packet then reads it back from the
         // player.
         Player.mainPlayer.setString("tag", "mvip");
         Player.mainPlayer.setString("title", "VIP专区");
         sender.createPacket((byte)14, (byte)9).writeString(Player.mainPlayer.getString2("tag")).send();
         return true;
      }

      if("pickall".equals(command)) {
         sender.createPacket((byte)7, (byte)11).send();
         return true;
      }

      return false;
   }

   /**
    * Returns false for command codes not listed, so other handlers may take the packet. Within
    * each case, the read order has to match the packet layout exactly.
    */
   public final boolean tryHandle(Packet packet) {
      switch(packet.getCommand()) {
      case 1023: {
         // Record layout: item id, field count, then that many field names, each followed by a
         // value that readField consumes.
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            int id = packet.readInt();
            short fieldCount = packet.readShort();
            // The id is looked up among named items, then companion items, then pet equipment in
            // the bags.
            ItemInfo equip = Player.mainPlayer.findNamedItemById(id);
            if(equip == null) {
               equip = Player.mainPlayer.findCompanionItem(id);
            }

            if(equip == null) {
               // look for a pet equipment entry with this id in the bags, slot 2 excluded
               BagEntry found = null;
               // Slots 0, 1 and 3 are scanned, and slot 2 is skipped. The search stops at the
               // first "pequp" entry whose item id matches.
               for(int slot = 0; slot < 4 && found == null; ++slot) {
                  if(slot == 2) {
                     continue;
                  }

                  for(ListNode node = Player.mainPlayer.getSlotItem(slot).getBag().first(); node != null; node = node.next()) {
                     BagEntry candidate = (BagEntry)node;
                     if("pequp".equals(candidate.getString2("cate")) && id == candidate.getItemId()) {
                        found = candidate;
                        break;
                     }
                  }
               }

               if(found != null) {
                  for(int field = 0; field < fieldCount; ++field) {
                     String fieldName = packet.readString();
                     GameObject item = found.getItem();
                     item.readField(fieldName, packet.bundle.reader);
                  }

                  // After its fields are updated, the item is passed to copyEquip under "pequp",
                  // as in the other branch.
                  GameCommandHandler.instance.copyEquip("pequp", (ItemInfo)found.getItem());
               }
            } else {
               for(int field = 0; field < fieldCount; ++field) {
                  String fieldName = packet.readString();
                  equip.readField(fieldName, packet.bundle.reader);
               }

               GameCommandHandler.instance.copyEquip("pequp", equip);
            }
         }

         return true;
      }
      case 1025:
      case 1026:
         // Both codes only redraw the info fields of "rlpg"; findScreen returning null makes this
         // a no-op.
         fillInfo(MainMIDlet.findScreen("rlpg"));
         return true;
      case 1027: {
         ItemInfo item = new ItemInfo();
         // The tooltip is built from an "equp" record. Code 1282 does the same with a "prop"
         // record.
         item.load(packet.bundle.reader, "equp");
         showDetailBox(item.buildTooltip());
         return true;
      }
      case 1028: {
         String message = packet.readString();
         MainMIDlet.showAlert(message, new String[]{"返回"}, new String[]{"close"});
         return true;
      }
      case 1282: {
         ItemInfo item = new ItemInfo();
         item.load(packet.bundle.reader, "prop");
         showDetailBox(item.buildTooltip());
         return true;
      }
      case 1789: {
         short slot = packet.readShort();
         // The whole bag for the slot is replaced with the one read from the packet.
         Inventory bag = GameCommandHandler.instance.readItemBag(packet, slot);
         Player.mainPlayer.setSlotItem(slot, bag);
         return true;
      }
      case 1790: {
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            // The slot arrives as a byte and is widened to a short.
            short slot = (short)packet.readByte();
            short index = packet.readShort();
            String category = packet.readString();
            int itemId = packet.readInt();
            short amount = packet.readShort();
            Player.mainPlayer.getSlotItem(slot).removeItem(index, category, itemId, amount);
         }

         fillInfo(MainMIDlet.findScreen("rlpg"));
         // Removals can change both the bag page and the "nsell" screen, so both are refreshed,
         // and slotsReady is recomputed from all slots.
         fillInfo(MainMIDlet.findScreen("nsell"));
         Game.slotsReady = Player.mainPlayer.allSlotsReady();
         return true;
      }
      case 1791: {
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            byte kind = packet.readByte();
            short slot = (short)packet.readByte();
            BagEntry entry;
            // Kind 0 is a compact record built around the cached equipment for the category and
            // id; any other kind carries a full "itmz" record.
            if(kind == 0) {
               String category = packet.readString();
               int itemId = packet.readInt();
               short index = packet.readShort();
               short amount = packet.readShort();
               ItemInfo equip = GameCommandHandler.instance.getEquipById(category, itemId);
               entry = new BagEntry(index, category, equip, amount);
            } else {
               entry = new BagEntry();
               entry.load(packet.bundle.reader, "itmz");
            }

            Player.mainPlayer.getSlotItem(slot).addItem(entry);
            // Each added item is registered under its category with putEquip.
            GameCommandHandler.instance.putEquip(entry.getString2("cate"), entry.getItem());
         }

         fillInfo(MainMIDlet.findScreen("rlpg"));
         Game.slotsReady = Player.mainPlayer.allSlotsReady();
         return true;
      }
      case 1794: {
         short slot = (short)packet.readByte();
         // Updates for a slot that is not on screen are read and ignored.
         if(slot == this.tab) {
            fillList(slot, 1);
            fillInfo(MainMIDlet.findScreen("rlpg"));
         }

         return true;
      }
      case 1803: {
         byte result = packet.readByte();
         // Only result 1 acts. It disables "pag3" and returns to tab 0, and only when "rlpg" is
         // the current screen.
         if(result == 1) {
            Screen screen = UiManager.getCurrentScreen();
            if("rlpg".equals(screen.name)) {
               this.tab = 0;
               ((LeafWidget)screen.findByName("pag3")).setEnabled(false);
               ((LeafWidget)screen.findByName("pag0")).activate();
            }
         }

         return true;
      }
      default:
         return false;
      }
   }

   /**
    * Copies details of the focused widget's binding into the page binding. A BagEntry sets name,
    * description and price. An ItemInfo sets only name and description, leaving "pric" as it was.
    * Having no focus clears all three fields.
    */
   private static void fillInfo(Widget page) {
      if(page == null) {
         return;
      }

      Widget focused = page.getHandler().getFocused();
      DataNode binding = page.getBinding();
      if(focused == null) {
         if(binding != null) {
            binding.setValue("gname", "");
            binding.setValue("desc", "");
            binding.setValue("pric", "");
         }

         return;
      }

      DataNode data = focused.getBinding();
      if(data != null && data instanceof BagEntry) {
         BagEntry entry = (BagEntry)data;
         String name = "";
         String info = "";
         String price = "";
         if(!entry.isEmpty()) {
            name = new StringBuffer().append(entry.getItemName()).append("x").append(entry.getShort("num")).toString();
            info = entry.getInfo();
            price = entry.getPrice();
         }

         if(binding != null) {
            binding.setValue("gname", name);
            binding.setValue("desc", info);
            binding.setValue("pric", price);
         }

         return;
      }

      if(data != null && data instanceof ItemInfo) {
         ItemInfo item = (ItemInfo)data;
         String name = "";
         String info = "";
         if(!item.isEmpty()) {
            name = item.getName();
            info = item.buildBriefTooltip();
         }

         if(binding != null) {
            binding.setValue("gname", name);
            binding.setValue("desc", info);
         }
      }
   }

   /**
    * Declines every packet.
    */
   public final boolean tryHandleDefault(Packet packet) {
      return false;
   }

   /**
    * Returns to tab 0 and drops both selections.
    */
   public final void reset() {
      this.tab = 0;
      this.selectedCard = null;
      this.selectedItem = null;
   }

   /**
    * Acts only when neither "pths" nor "ptlg" is open, at least one of "rlpg", "risk" or "plst" is
    * open, and the current popup is named "ptst". Otherwise it returns false.
    */
   public static boolean handleShopCommand(Object command, Object[] args) {
      if(MainMIDlet.findScreen("pths") == null && MainMIDlet.findScreen("ptlg") == null) {
         if(MainMIDlet.findScreen("rlpg") == null && MainMIDlet.findScreen("risk") == null && MainMIDlet.findScreen("plst") == null) {
            return false;
         }

         Widget popup = UiManager.getCurrentPopup();
         if(popup != null && "ptst".equals(popup.name)) {
            if("stobj".equals(command)) {
               DataNode binding = popup.getBinding();
               // When the popup is bound to a Ghost, this is the second step of a two-step pick.
               // The popup closes and (13,16) carries the ghost id, the chosen item id and the
               // ghost's "opttag2".
               if(binding != null && binding instanceof Ghost) {
                  MainMIDlet.closePopup();
                  GameObject target = (ItemInfo)args[0];
                  sender.createPacket((byte)13, (byte)16).writeInt(((Ghost)binding).getId()).writeInt(target.getId()).writeString(((Ghost)binding).getString2("opttag2")).send();
                  return true;
               }

               String optionTag = binding.getString("opttag");
               // The "djd" tag does not send anything yet. It marks the picked ghost and opens its
               // skill list as the next step.
               if("djd".equals(optionTag)) {
                  Ghost ghost = (Ghost)args[0];
                  ghost.setString("opttag2", "djd");
                  CommandDispatcher.showSkillList(ghost, "选择保留技能", "技能名称", "类型", false);
                  return true;
               }

               // Any other non-empty tag closes the popup and sends the picked ghost's id with the
               // tag. An empty tag is consumed without sending anything.
               if(!"".equals(optionTag)) {
                  MainMIDlet.closePopup();
                  GameObject target = (Ghost)args[0];
                  sender.createPacket((byte)13, (byte)17).writeInt(target.getId()).writeString(optionTag).send();
                  return true;
               }

               return true;
            }

            if("ptclose".equals(command)) {
               // Closing the picker drops both player caches.
               Player.mainPlayer.clearCachedSlots();
               Player.mainPlayer.clearCompanionCache();
               return true;
            }

            return false;
         }

         return false;
      }

      return false;
   }

   /**
    * Layout: slot, entry index, item id, mode byte, then target id.
    */
   public static void sendUseItem(short slot, BagEntry entry, byte mode, int targetId) {
      short index = entry.getShort("index");
      int itemId = entry.getItemId();
      sender.createPacket((byte)5, (byte)1).writeShort(slot).writeShort(index).writeInt(itemId).writeByte(mode).writeInt(targetId).send();
      // An item with a non-empty "clesp" script also starts a ScriptRunner locally with the main
      // player as host, after the packet is sent.
      String script = entry.getItem().getString2("clesp");
      if(!"".equals(script)) {
         ScriptRunner runner = new ScriptRunner(entry.getItemName(), script, entry.getItem());
         runner.setHost(Player.mainPlayer);
         runner.start(false);
      }
   }

   /**
    * Parses id as an int and routes it by type. "prop" goes to sendSelectIndex, "fmla" to
    * sendPageRequest, "pequp" and "equp" to sendNamedRequest, and "pet" and "bpet" to a (13,10)
    * request. Other types send nothing. A non-numeric id for a routed type throws
    * NumberFormatException.
    */
   public final void handleProperty(String id, String type) {
      if("prop".equals(type)) {
         sendSelectIndex(Integer.parseInt(id));
      } else if("fmla".equals(type)) {
         sendPageRequest(Integer.parseInt(id));
      } else if(!"pequp".equals(type) && !"equp".equals(type)) {
         if("pet".equals(type) || "bpet".equals(type)) {
            int petId = Integer.parseInt(id);
            sender.createPacket((byte)13, (byte)10).writeInt(petId).writeString(type).send();
         }

      } else {
         sendNamedRequest(Integer.parseInt(id), type);
      }
   }

   /**
    * Unlike handleProperty, every type other than "prop" and "fmla" goes to sendNamedRequest, with
    * no type filtering.
    */
   public final void handleItem(GameObject item) {
      String type = item.getType();
      if("prop".equals(type)) {
         sendSelectIndex(item.getId());
      } else if("fmla".equals(type)) {
         sendPageRequest(item.getId());
      } else {
         sendNamedRequest(item.getId(), type);
      }
   }

   public static void sendPageRequest(int id) {
      sender.createPacket((byte)6, (byte)6).writeInt(id).send();
   }

   public static void sendSelectIndex(int id) {
      sender.createPacket((byte)5, (byte)2).writeInt(id).send();
   }

   public static void sendNamedRequest(int id, String type) {
      sender.createPacket((byte)4, (byte)3).writeInt(id).writeString(type).send();
   }

   public static void sendNamedAction(int id, String type) {
      sender.createPacket((byte)4, (byte)4).writeInt(id).writeString(type).send();
   }

   /**
    * Rebuilds the current screen's "pali" list from the live bag of the slot, filtered by mode.
    * markDirty runs before any entry is added.
    */
   public static void fillList(int slot, int mode) {
      Screen screen = UiManager.getCurrentScreen();
      ItemList items = Player.mainPlayer.getSlotItem(slot).getItemsForMode(mode);
      FlowContainer list = (FlowContainer)screen.findByName("pali");
      list.markDirty();

      for(ListNode node = items.first(); node != null; node = node.next()) {
         list.addItem((BagEntry)node);
      }
   }

   /**
    * Same as fillList, but reads the player's cached copy of the slot.
    */
   public static void fillListByType(int slot, int mode) {
      Screen screen = UiManager.getCurrentScreen();
      ItemList items = Player.mainPlayer.getCachedSlot(slot).getItemsForMode(mode);
      FlowContainer list = (FlowContainer)screen.findByName("pali");
      list.markDirty();

      for(ListNode node = items.first(); node != null; node = node.next()) {
         list.addItem((BagEntry)node);
      }
   }

   /**
    * Fills the current popup's "pali" list rather than the screen's, from the cached slot.
    */
   public static void fillListFromInventory(int slot, int mode) {
      Widget popup = UiManager.getCurrentPopup();
      ItemList items = Player.mainPlayer.getCachedSlot(slot).getItemsForMode(1);
      FlowContainer list = (FlowContainer)popup.findByName("pali");
      list.markDirty();

      for(ListNode node = items.first(); node != null; node = node.next()) {
         list.addItem((BagEntry)node);
      }
   }

   /**
    * Input-dialog commands are offered to MainMIDlet first; the discard flow runs only when they
    * are not consumed.
    */
   public final boolean handleItemCommand(Object command, Object[] args, BagEntry entry) {
      if(MainMIDlet.handleInputCommand(command, args)) {
         return true;
      }

      if("loss".equals(command)) {
         short amount = entry.getShort("num");
         // A single item goes straight to confirmation, whose second button sends "loen(1)".
         // Larger stacks first ask for a count, capped at the stack size, and "onac" handles the
         // reply.
         if(amount == 1) {
            MainMIDlet.showAlert(UiManager.formatString("item_loss", new String[]{entry.getItemName()}), new String[]{"返回", "丢弃"}, new String[]{"close", new StringBuffer().append("loen(").append(amount).append(")").toString()});
         } else {
            short max = entry.getShort("num");
            MainMIDlet.showNumberInput("", max, entry.getShort("num"), null, null);
         }

         return true;
      }

      if("onac".equals(command)) {
         int amount = MainMIDlet.getInputNumber();
         Label focusedText = (Label) MainMIDlet.getInputTarget();
         MainMIDlet.closePopup();
         // A non-null input target means the number belonged to another field, so the command is
         // consumed here without discarding.
         if(focusedText != null) {
            return true;
         }

         // Only amounts from 1 to the stack size reach confirmation. For example, with 5 held and
         // 3 entered, the second button becomes "loen(3)". Out-of-range input returns false.
         if(amount > 0 && amount <= entry.getShort("num")) {
            MainMIDlet.showAlert(UiManager.formatString("item_loss", new String[]{entry.getItemName()}), new String[]{"返回", "丢弃"}, new String[]{"close", new StringBuffer().append("loen(").append(amount).append(")").toString()});
            return true;
         }

         return false;
      }

      if("loen".equals(command)) {
         // The amount comes from the text inside "loen(...)". It is sent with the tab, index,
         // category and item id of the entry.
         int amount = Integer.parseInt((String)args[0]);
         sender.createPacket((byte)7, (byte)1).writeShort(this.tab).writeShort(entry.getShort("index")).writeString(entry.getString2("cate")).writeInt(entry.getItemId()).writeShort(amount).send();
         return true;
      }

      return false;
   }

   /**
    * True when slot 3's bag holds a non-empty entry. Otherwise VIP status decides. "chag" uses it
    * to gate tab 3.
    */
   public static boolean hasAnyPet() {
      boolean found = false;
      for(ListNode node = Player.mainPlayer.getSlotItem(3).getBag().first(); node != null; node = node.next()) {
         if(!((BagEntry)node).isEmpty()) {
            found = true;
            break;
         }
      }

      if(!found) {
         found = Player.mainPlayer.isVip();
      }

      return found;
   }

   /**
    * Opens the "qpif" panel with a fixed title and the given text.
    */
   public static void showDetailBox(String text) {
      DataNode params = new DataNode();
      params.setValue("title", "详细信息");
      params.setValue("box", text);
      MainMIDlet.openPanel("qpif", params);
   }
}
