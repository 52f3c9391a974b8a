/*
 * Drives the in-game mail screens: UI commands reach invoke, which tries the compose ("msed"),
 * list ("mlst"), read ("mred") and GM ("magm") handlers in turn, and each handler acts only while
 * its screen is open. Requests go out as channel-11 packets on the shared connection, with the
 * sub-command byte choosing the action. Server replies come back through tryHandle, keyed by
 * command number; they fill the list, open a mail, or re-request the current page. Compose state
 * lives in fields shared across calls: four attachment slots with their bag pages, a pending item,
 * the selected slot and a chosen pet id. reset must run before composing, because it allocates
 * those arrays and a 2817 reply sets them to null.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

public final class MailController implements CommandListener2, PacketHandler {
	/**
	 * Written as both the bag-page byte and the bag-index short for a pet attachment, because a
	 * pet has no bag position; -1 cast to short stays -1.
	 */
	private static final byte NO_ATTACHMENT_CATEGORY = -1;
	public static MailController instance;
	/**
	 * Bag tab shown on the compose screen, stepped by "chag"; it is also recorded per slot as the
	 * page an item came from.
	 */
	private int pageIndex;
	/**
	 * Mail entry last picked in the list by "seml" or "menu"; read, delete, bounce and reply do
	 * nothing while it is null, and each list reload clears it.
	 */
	private DataNode currentMail;
	private static Connection2 store = MainMIDlet.connection;
	/**
	 * One attachment per slot (four after reset), null when empty; index-parallel with itemPages.
	 */
	private BagEntry[] itemSlots;
	/**
	 * Bag page each attachment was taken from, so "escb" can return the item there and "semail"
	 * can report it to the server.
	 */
	private int[] itemPages;
	/**
	 * Item waiting for a count ("onac") or a pet being placed ("pepu"); set to null once it is
	 * stored in a slot.
	 */
	private BagEntry pendingItem;
	/**
	 * Index of the attachment slot being edited, set by "sel" from the widget argument.
	 */
	private int selectedSlot;
	/**
	 * cid of the pet picked from the pet list; the key into the companion cache for "pems" and
	 * "pepu".
	 */
	private int petId;
	/**
	 * Attachment picked on the read screen by "sel"; "mess" dereferences it.
	 */
	private BagEntry selectedMail;

	public static MailController getInstance() {
		if (instance == null) {
			instance = new MailController();
		}
		return instance;
	}

	/**
	 * Handlers return false when their screen is closed, so a command name used by several screens
	 * ("semail", "onac", "menu", "sel", "gnam", "glost") goes to the first open one in the order
	 * compose, list, read, GM.
	 */
	@Override
	public boolean invoke(Object cmd, Object[] out) {
		// 打开邮件列表并取第一页
		if ("go".equals(cmd) && "mlst".equals(out[0])) {
			// Paging is reset before offset 0 is requested, so the page label built from the 2818
			// reply matches the first page.
			AccountController.instance.resetPaging();
			MainMIDlet.showScreen("mlst", null);
			CommandDispatcher.sendCurrencyAction(0);
			return true;
		}
		if (invokeSendMail(cmd, out)) {
			return true;
		}
		if (invokeMailBox(cmd, out)) {
			return true;
		}
		if (invokeReadMail(cmd, out)) {
			return true;
		}
		if (invokeMailGM(cmd, out)) {
			return true;
		}
		return false;
	}

	/**
	 * Must run before composing: "onac", "pepu", "sel" and "semail" index these four-element
	 * arrays, and "itmes" uses the blank pending entry.
	 */
	public void reset() {
		pageIndex = 0;
		itemSlots = new BagEntry[4];
		itemPages = new int[4];
		pendingItem = new BagEntry();
		selectedSlot = 0;
	}

	// Icon for a mail entry: 0 means unread.
	public static ImageAsset loadIcon(byte read) {
		// Example: read 0 gives "ui_m_uread.cpng", and any other value gives "ui_m_read.cpng".
		String name = (read == 0 ? "ui_m_uread" : "ui_m_read").concat(".cpng");
		return (ImageAsset) ResourceCache.instance.loadModel(name);
	}

	@Override
	public boolean tryHandleDefault(Packet in) {
		return false;
	}

	@Override
	public boolean tryHandle(Packet in) {
		// Each case reads its payload in the exact order the server wrote it.
		switch (in.getCommand()) {
		case 2815:
			// A byte of 1 shows the mail notification icon; any other value hides it.
			Game.showMailIcon = in.readByte() == 1;
			return true;
		case 2817:
			// Drops all compose state and the local bag and companion caches, then leaves the
			// screen; reset must run again before the next compose.
			itemSlots = null;
			itemPages = null;
			pendingItem = null;
			Player.mainPlayer.clearCachedSlots();
			Player.mainPlayer.clearCompanionCache();
			UiManager.handleCommand(new Command2("!back"));
			return true;
		case 2818:
			// If the list screen is closed, the reply is still reported as handled, and its
			// payload is not read.
			Widget wid11 = MainMIDlet.findScreen("mlst");
			if (wid11 == null) {
				return true;
			}
			// Entries are about to be rebuilt, so the old selection no longer points into the
			// list.
			currentMail = null;
			FlowContainer pbc = (FlowContainer) wid11.findByName("mals");
			// Java evaluates arguments left to right, so the two paging shorts are read before the
			// entry count, matching the packet layout.
			AccountController.instance.updatePageLabel(pbc,
					in.readShort(), in.readShort(),
					wid11.findByName("page"));
			// Each entry is an int id (stored as a decimal string for later parseInt), a read-flag
			// byte, a name and a time string.
			short num = in.readShort();
			for (int i = 0; i < num; i++) {
				DataNode mi = new DataNode();
				mi.setValue("mid", in.readInt() + "");
				mi.setValue("icon", loadIcon(in.readByte()));
				mi.setValue("name", in.readString());
				mi.setValue("time", in.readString());
				pbc.addItemByKey(mi);
			}
			AccountController.instance.onListUpdate(pbc);
			return true;
		case 2819:
			// The full mail is parsed from the bundle reader; the list entry's icon then switches
			// to read, which needs currentMail to be non-null.
			MailMessage mailMessage = new MailMessage();
			mailMessage.load(in.bundle.reader, "mail");
			currentMail.setValue("icon", loadIcon((byte) 1));
			MainMIDlet.showScreen("mred", mailMessage);
			return true;
		case 2820:
		case 2822:
			// Replies 2820 and 2822 reload the current page; 2821 does the same with the steps in
			// the other order, and 2823 also leaves the screen first.
			CommandDispatcher.sendCurrencyAction(AccountController.instance
					.pageOffset());
			currentMail = null;
			return true;
		case 2821:
			currentMail = null;
			CommandDispatcher.sendCurrencyAction(AccountController.instance
					.pageOffset());
			return true;
		case 2823:
			UiManager.handleCommand(new Command2("!back"));
			CommandDispatcher.sendCurrencyAction(AccountController.instance
					.pageOffset());
			return true;
		default:
			break;
		}
		// Other channel-11 packets are consumed here so that no other handler sees them; other
		// channels fall through as unhandled.
		if (in.channel == 11) {
			return true;
		}
		return false;
	}

	private boolean invokeSendMail(Object cmd, Object[] out) {
		Widget wid = MainMIDlet.findScreen("msed");
		if (wid == null) {
			return false;
		}
		// The screen's bound data, holding slot entries itm0..itm3 plus the "gname" and "desc"
		// display values.
		DataNode cas = wid.getBinding();
		// Respond to mail compose screen.
		if ("puti".equals(cmd)) {
			PetController.instance.showTab(12);
			return true;
		}
		if ("gdes".equals(cmd)) // Show description of item.
		{
			BagEntry entry = (BagEntry) out[0];
			// The popup label is cleared when the entry is null or empty; otherwise it shows name,
			// "x", count.
			String str = "";
			if (entry != null && !entry.isEmpty()) {
				str = entry.getItemName() + "x" + entry.getShort("num");
			}
			((Label) (UiManager.getCurrentPopup().findByName("gname")))
					.setText(str);
			return true;
		}
		if ("chag".equals(cmd)) // Click to change item type.
		{
			// With an argument, jump straight to that tab and fill its list for type 12; without
			// one, step to the next tab.
			if (out.length > 0) {
				int page = Integer.parseInt((String) out[0]);
				pageIndex = (short) page;
				PetPanel.fillListByType(page, 12);
			} else {
				pageIndex++;
				// Tab 2 is skipped: non-VIP goes 0→1→0, VIP goes 0→1→3→0 (3 becomes 4, which wraps
				// to 0).
				if (pageIndex == 2) {
					pageIndex = (Player.mainPlayer.isVip()) ? 3 : 0;
				}
				if (pageIndex > 3) {
					pageIndex = 0;
				}
				LeafWidget wid2 = (LeafWidget) wid.findByName("pag" + pageIndex);
				wid2.activate();
			}
			return true;
		}
		if ("menu".equals(cmd)) // Click item in assembly area.
		{
			BagEntry entry = (BagEntry) out[0];
			if (entry.isEmpty()) {
				return true;
			}
			Panel one1 = ((Screen) wid).getPanel("puit");
			// A copy is taken, so the bag entry itself is changed only when "onac" confirms a
			// count.
			pendingItem = (BagEntry) entry.copy(null);
			MainMIDlet.show(one1);
			return true;
		}
		if ("itmes".equals(cmd)) // Show item description.
		{
			PetPanel.showDetailBox(pendingItem.getDescription());
			return true;
		}
		if ("zsyl".equals(cmd)) {
			// Opens number input for a money field, range 1 to 100000000; "onac" writes the chosen
			// number back into that field.
			MainMIDlet.showNumberInput("", 1, 100000000, wid.findByName("fslver"), null);
			return true;
		}
		if ("sfyl".equals(cmd)) {
			MainMIDlet.showNumberInput("", 1, 100000000, wid.findByName("sslver"), null);
			return true;
		}
		if ("itpu".equals(cmd)) {
			// Minimum and maximum are both the item's current count, so the whole stack gets
			// attached.
			MainMIDlet.showNumberInput("", pendingItem.getShort("num"),
					pendingItem.getShort("num"), null, null);
			return true;
		}
		if (MainMIDlet.handleInputCommand(cmd, out)) {
			return true;
		}
		// If the input had a target field, the number goes there as text; otherwise it is the
		// count for the pending item, which then fills the selected slot.
		if ("onac".equals(cmd)) {
			int num = MainMIDlet.getInputNumber();
			ActionWidget presetWidget = (ActionWidget) MainMIDlet.getInputTarget();
			MainMIDlet.closePopup();
			if (presetWidget != null) {
				presetWidget.setText(String.valueOf(num));
				return true;
			}
			pendingItem.setInt("num", num);
			itemPages[selectedSlot] = pageIndex;
			itemSlots[selectedSlot] = pendingItem;
			// Takes that count out of the cached bag page so it can't be attached twice; "escb"
			// adds it back.
			Player.mainPlayer.getCachedSlot(pageIndex).removeItem(
					pendingItem.getShort("index"),
					pendingItem.getString2("cate"), pendingItem.getItemId(),
					num);
			BagEntry bios = (BagEntry) cas.getValue("itm" + selectedSlot);
			// Copied into the screen's slot entry so the slot shows the attachment.
			pendingItem.copy(bios);
			bios.refresh();
			cas.setValue("gname", bios.getItemName() + "," + bios.getShort("num"));
			pendingItem = null;
			return true;
		}
		if ("putp".equals(cmd)) {
			ChatController.showPetList();
			return true;
		}
		if ("stobj".equals(cmd)) {
			petId = ((DataNode) out[0]).getInt("cid");
			Panel one1 = ((Screen) wid).getPanel("pupe");
			MainMIDlet.show(one1);
			return true;
		}
		if ("pems".equals(cmd)) {
			Ghost co = (Ghost) Player.mainPlayer.getCompanionCache().get(
					new Integer(petId));
			PetController.instance.showPet(co, true);
			return true;
		}
		if ("pepu".equals(cmd)) {
			MainMIDlet.closePopup();
			Ghost co = (Ghost) Player.mainPlayer.getCompanionCache().get(
					new Integer(petId));
			// Works on a copy of the cached pet; the loop rejects a pet whose id already fills a
			// slot.
			GameObject pet = (Ghost) co.copyInto(null);
			boolean insi = false;
			for (int i = 0; i < itemSlots.length; i++) {
				if (itemSlots[i] != null && !itemSlots[i].isEmpty()
						&& itemSlots[i].getString2("cate").equals("pet")) {
					if (itemSlots[i].getItemId() == pet.getId()) {
						insi = true;
						break;
					}
				}
			}
			// The pet has already been placed in another slot.
			if (insi) {
				MainMIDlet.showMessage(UiManager.getString("mail_send_mes1"));
				// Returning false lets invoke go on and offer "pepu" to the remaining screen
				// handlers.
				return false;
			}
			if (pendingItem == null) {
				pendingItem = new BagEntry();
			}
			// The pet leaves the companion cache while attached; "escb" puts a copy back.
			Player.mainPlayer.getCompanionCache().remove(new Integer(petId));
			pendingItem.setString("cate", "pet");
			pendingItem.setChild("item", pet);
			pendingItem.setInt("num", 1);
			// Marking it non-empty makes "sel" open the filled-slot panel for this slot.
			pendingItem.setEmpty(false);
			itemPages[selectedSlot] = pageIndex;
			itemSlots[selectedSlot] = pendingItem;
			BagEntry t = (BagEntry) cas.getValue("itm" + selectedSlot);
			pendingItem.copy(t);
			t.refresh();
			cas.setValue("gname", t.getItemName() + "," + t.getShort("num"));
			cas.setValue("desc", t.getPetDescription());
			pendingItem = null;
			return true;
		}
		// Show details of the item in the selected slot.
		if ("mame".equals(cmd)) {
			// Assumes the selected slot is filled, as it is when "sel" opened the "hame" panel.
			if ("pet".equals(itemSlots[selectedSlot].getString2("cate"))) {
				Ghost p = (Ghost) itemSlots[selectedSlot].getItem();
				PetController.instance.showPet(p, true);
			} else {
				PetPanel.showDetailBox(
						itemSlots[selectedSlot].getDescription());
			}
			return true;
		}
		if ("escb".equals(cmd)) {
			// Undoes an attachment: a pet returns to the companion cache, and any other item
			// returns to the bag page recorded for its slot.
			if ("pet".equals(itemSlots[selectedSlot].getString2("cate"))) {
				Ghost p = (Ghost) itemSlots[selectedSlot].getItem();
				Player.mainPlayer.getCompanionCache().put(
						new Integer(p.getId()), p.copyInto(null));
			} else {
				BagEntry k = itemSlots[selectedSlot];
				int index = itemPages[selectedSlot];
				Player.mainPlayer.getCachedSlot(index).addItem(k);
			}
			itemSlots[selectedSlot] = null;
			BagEntry bios = (BagEntry) cas.getValue("itm" + selectedSlot);
			bios.clear();
			cas.setValue("gname", "");
			cas.setValue("desc", "");
			pendingItem = new BagEntry();
			return true;
		}
		if ("cfrid".equals(cmd)) {
			GameState.instance.showFrdy(Player.mainPlayer);
			return true;
		}
		if ("glost".equals(cmd)) {
			cas.setValue("gname", "");
			cas.setValue("desc", "");
			return true;
		}
		// Available items in the backpack to be put into mail.
		if ("gnam".equals(cmd)) {
			BagEntry gs = (BagEntry) out[0];
			if (gs.isEmpty()) {
				cas.setValue("gname", "");
				cas.setValue("desc", "");
			} else {
				cas.setValue("gname", gs.getItemName() + ","
						+ gs.getShort("num"));
				cas.setValue("desc", gs.getDescription());
			}
			return true;
		}
		// Click to select an attachment slot.
		if ("sel".equals(cmd)) {
			// A filled slot opens the "hame" panel; an empty or null slot opens "nime".
			selectedSlot = Integer.parseInt((String) out[0]);
			Panel one1;
			if (itemSlots[selectedSlot] != null
					&& !itemSlots[selectedSlot].isEmpty()) {
				one1 = ((Screen) wid).getPanel("hame");
			} else {
				one1 = ((Screen) wid).getPanel("nime");
			}
			MainMIDlet.show(one1);
			return true;
		}
		if ("mback".equals(cmd)) {
			// Leaving clears local caches without putting attachments back one by one.
			Player.mainPlayer.clearCachedSlots();
			Player.mainPlayer.clearCompanionCache();
			UiManager.handleCommand(new Command2("!back"));
			return true;
		}
		if ("semail".equals(cmd)) {
			String sName = ((ActionWidget) (wid.findByName("snam"))).getText();
			String sMessage = ((ActionWidget) (wid.findByName("smes"))).getText();
			// Both recipient and message are required; otherwise mail_send_mes0 is shown and
			// nothing is sent.
			if (sName == null || sMessage == null || "".equals(sName) || "".equals(sMessage)) {
				MainMIDlet.showMessage(UiManager.getString("mail_send_mes0"));
				return true;
			}
			String str1 = ((ActionWidget) (wid.findByName("fslver"))).getText();
			String str2 = ((ActionWidget) (wid.findByName("sslver"))).getText();
			// An empty field counts as 0; any other non-numeric text makes parseInt throw
			// NumberFormatException.
			int fmoney = ("".equals(str1)) ? 0 : Integer.parseInt(str1);
			int smoney = ("".equals(str2)) ? 0 : Integer.parseInt(str2);
			// The count of non-null slots is written ahead of the entries, so the loop below has
			// to skip exactly the same null slots.
			int itemCount = 0;
			for (int i = 0; i < itemSlots.length; i++) {
				if (itemSlots[i] != null) {
					itemCount++;
				}
			}
			// Layout: recipient, message, fslver amount, 0, sslver amount, 0, attachment count;
			// then for each attachment: page byte, index short, category, item id, count short.
			Packet out11 = store.createPacket((byte) 11, (byte) 1)
					.writeString(sName)
					.writeString(sMessage)
					.writeInt(fmoney)
					.writeInt(0)
					.writeInt(smoney)
					.writeInt(0)
					.writeShort(itemCount);
			if (itemCount > 0) {
				for (int i = 0; i < itemSlots.length; i++) {
					if (itemSlots[i] == null) {
						continue;
					}
					BagEntry gs = itemSlots[i];
					String cate = gs.getString2("cate");
					if ("pet".equals(cate)) {
						out11.writeByte(NO_ATTACHMENT_CATEGORY);
						out11.writeShort(NO_ATTACHMENT_CATEGORY);
						out11.writeString("pet");
						out11.writeInt(itemSlots[i].getItemId());
						out11.writeShort(1);
					} else {
						out11.writeByte((byte) itemPages[i]);
						out11.writeShort((short) gs.getShort("index"));
						out11.writeString(cate);
						out11.writeInt(itemSlots[i].getItemId());
						out11.writeShort(gs.getShort("num"));
					}
				}
			}
			out11.send();
			return true;
		}
		return false;
	}

	/**
	 * "read", "delo" and "bnce" send sub-commands 3, 4 and 6 with the selected mail id; "del"
	 * sends 5 with no id.
	 */
	private boolean invokeMailBox(Object cmd, Object[] out) {
		Widget wid = MainMIDlet.findScreen("mlst");
		if (wid == null) {
			return false;
		}
		if ("read".equals(cmd)) {
			if (currentMail == null) {
				return true;
			}
			store.createPacket((byte) 11, (byte) 3)
					.writeInt(Integer.parseInt(currentMail.getString("mid")))
					.send();
			return true;
		}
		if ("delo".equals(cmd)) {
			if (currentMail == null) {
				return true;
			}
			store.createPacket((byte) 11, (byte) 4)
					.writeInt(Integer.parseInt(currentMail.getString("mid")))
					.send();
			return true;
		}
		if ("del".equals(cmd)) {
			store.createPacket((byte) 11, (byte) 5).send();
			return true;
		}
		if ("bnce".equals(cmd)) {
			if (currentMail == null) {
				return true;
			}
			store.createPacket((byte) 11, (byte) 6)
					.writeInt(Integer.parseInt(currentMail.getString("mid")))
					.send();
			return true;
		}
		if ("nextp".equals(cmd)) {
			// nextPage and prevPage return the offset to request; the 2818 reply then rebuilds the
			// list.
			CommandDispatcher.sendCurrencyAction(AccountController.instance
					.nextPage());
			return true;
		}
		if ("privp".equals(cmd)) {
			CommandDispatcher.sendCurrencyAction(AccountController.instance
					.prevPage());
			return true;
		}
		if ("jumpp".equals(cmd)) {
			MainMIDlet
					.showNumberInput("", 3, AccountController.instance.getPageCount(), null, "输入页码");
			return true;
		}
		if (MainMIDlet.handleInputCommand(cmd, out)) {
			return true;
		}
		if ("onac".equals(cmd)) {
			int page = MainMIDlet.getInputNumber();
			// A page number that isValidPage rejects is ignored, but the command still counts as
			// handled.
			if (AccountController.instance.isValidPage(page)) {
				AccountController.instance.pageIndex = page;
				int offset = AccountController.instance.pageOffset();
				CommandDispatcher.sendCurrencyAction(offset);
			}
			return true;
		}
		if ("repl".equals(cmd)) {
			if (currentMail == null) {
				return true;
			}
			CommandDispatcher.openMessageScreen(currentMail.getString("name"));
			return true;
		}
		if ("seml".equals(cmd)) {
			if (out[0] == null) {
				return true;
			}
			currentMail = (DataNode) out[0];
			// When AccountController flags the picked entry, the next page is requested right
			// away.
			if (AccountController.instance.isFocusItem(currentMail)) {
				int offset = AccountController.instance.nextPage();
				CommandDispatcher.sendCurrencyAction(offset);
			}
			return true;
		}
		if ("menu".equals(cmd)) {
			if (out[0] == null) {
				return true;
			}
			currentMail = (DataNode) out[0];
			// Each paging entry is visible only when there is a previous page, a next page, or
			// many pages.
			Panel pnl = ((Screen) wid).getPanel("mmnu");
			pnl.findByName("priv").setVisible(
					AccountController.instance.hasPrevPage());
			pnl.findByName("next").setVisible(
					AccountController.instance.hasNextPage());
			pnl.findByName("jump").setVisible(
					AccountController.instance.hasManyPages());
			MainMIDlet.show(pnl);
			return true;
		}
		return false;
	}

	private boolean invokeMailGM(Object cmd, Object[] out) {
		Widget wid = MainMIDlet.findScreen("magm");
		if (wid == null) {
			return false;
		}
		// Respond to the mail-to-GM screen.
		if ("semail".equals(cmd)) {
			// Sends with the fixed recipient "GM", no money and zero attachments, in the same
			// layout as a compose mail.
			String adName = "GM";
			String adMessage = ((ActionWidget) (wid
					.findByName("smes"))).getText();
			if ("".equals(adMessage)) {
				MainMIDlet.showMessage(UiManager.getString("mail_send_mes0"));
				return true;
			}
			int fmoney = 0;
			int smoney = 0;
			int itemCount = 0;

			Packet tmp = store.createPacket((byte) 11, (byte) 1)
					.writeString(adName)
					.writeString(adMessage)
					.writeInt(fmoney)
					.writeInt(0)
					.writeInt(smoney)
					.writeInt(0)
					.writeShort(itemCount);
			tmp.send();
			return true;
		}
		if ("cgam".equals(cmd)) {
			GameState.instance.closeGam();
			return true;
		}
		return false;
	}

	private boolean invokeReadMail(Object cmd, Object[] out) {
		Widget wid = MainMIDlet.findScreen("mred");
		if (wid == null) {
			return false;
		}
		DataNode cas = wid.getBinding();
		// Respond to mail read screen.
		if ("mess".equals(cmd)) {
			// A pet attachment is rebuilt into a fresh Ghost from the stored actor data before it
			// is shown; any other attachment shows its description.
			if ("pet".equals(selectedMail.getString2("cate"))) {
				Actor actor = (Actor) selectedMail.getItem();
				Ghost pet1 = new Ghost();
				pet1.setEmpty(false);
				actor.copy(pet1.getSelf());
				pet1.initCharacter();
				PetController.instance.showPet(pet1, true);
			} else {
				PetPanel.showDetailBox(selectedMail.getDescription());
			}
			return true;
		}
		if ("mgpa".equals(cmd)) {
			MailMessage msg = (MailMessage) cas;
			// Sends sub-command 7 with the open mail's id.
			store.createPacket((byte) 11, (byte) 7).writeInt(msg.getId()).send();
			return true;
		}
		if ("glost".equals(cmd)) {
			cas.setValue("gname", "");
			return true;
		}
		if ("gnam".equals(cmd)) {
			if (out[0] == null || !(out[0] instanceof BagEntry)) {
				return true;
			}
			BagEntry gs = (BagEntry) out[0];
			if (gs.isEmpty()) {
				cas.setValue("gname", "");
			} else {
				cas.setValue("gname", gs.getItemName() + ","
						+ gs.getShort("num"));
			}
			return true;
		}
		if ("sel".equals(cmd)) {
			Panel pnl = ((Screen) wid).getPanel("rmnu");
			MailMessage msg = (MailMessage) cas;
			GameObject all = msg;
			ItemList pack = msg.getPack();
			// With attachments, the menu opens and "fmes" is visible only if an attachment entry
			// was picked; without attachments, it opens showing only "mget" when either money
			// value is positive; otherwise nothing opens.
			if (pack.count() > 0) {
				if (out[0] != null && out[0] instanceof BagEntry) {
					selectedMail = (BagEntry) out[0];
					pnl.findByName("fmes").setVisible(true);
					pnl.findByName("mget").setVisible(true);
				} else {
					pnl.findByName("fmes").setVisible(false);
					pnl.findByName("mget").setVisible(true);
				}
				MainMIDlet.show(pnl);
				return true;
			} else if (all.getInt2("fslver") > 0 || all.getInt2("sslver") > 0) {
				pnl.findByName("fmes").setVisible(false);
				pnl.findByName("mget").setVisible(true);
				MainMIDlet.show(pnl);
				return true;
			}
			return true;
		}
		return false;
	}
}
