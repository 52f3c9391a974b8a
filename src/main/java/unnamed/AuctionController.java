/*
 * Drives three auction screens, named llpm, wypm and wdpm, by turning UI commands into outgoing
 * packets of group 10 and turning server replies into list rows. invoke first handles the go
 * commands that open a screen, then tries the branches of whichever of the three screens is
 * current, returning true as soon as one absorbs the command. On llpm, the selected row, filter
 * strings and search text combine with paging state kept in AccountController to drive
 * sendPageRequest. On wypm, an item or pet is staged in the screen binding before a listing is
 * sent, and any entry it displaces goes back to the player's cached slots or companion cache.
 * tryHandle consumes replies, filling list containers and re-requesting pages after changes.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

/**
 * A single shared instance is reached through getInstance, and all screen state lives in its
 * instance fields, so the three screens share fields such as selectedEntry.
 */
public final class AuctionController implements CommandListener2,
        PacketHandler {
    /**
     * Created lazily on the first getInstance call and kept from then on.
     */
    private static AuctionController instance;
    /**
     * Read once when the class initialises, so a later change to MainMIDlet.connection is not seen
     * here.
     */
    private static Connection2 messenger = MainMIDlet.connection;
    /**
     * Cached-slot tab shown on wypm; the argument-free chag cycle moves it among 0, 1 and 3, while
     * an explicit chag argument can set any value.
     */
    private int pageIndex;
    /**
     * Entry staged for listing on wypm; the auct branch refuses to send while it is null or empty.
     */
    private BagEntry auctionItem;
    /**
     * Cached-slot tab the staged non-pet item was taken from; it is written into the listing
     * packet and used to return that item if it is replaced.
     */
    private int auctionPage;
    /**
     * stockItem and petItem are the bag or pet candidate; choosing one clears the other, so at
     * most one is set when putpm or mesg runs.
     */
    private BagEntry stockItem;
    private Ghost petItem;
    /**
     * Row last chosen on llpm or wdpm; cleared on entering either screen and by the 2562 and 2563
     * replies, and several llpm actions do nothing while it is null.
     */
    private GameObject selectedEntry;
    /**
     * Set from the buyout or bid last sent, and reset to 0 on llpm entry and after a 2563 reply.
     */
    private int buyoutPrice = 0;
    /**
     * auctionOwner and auctionKey hold the two filter strings taken from an auct command on llpm,
     * and sendPageRequest sends them when no search text is set.
     */
    private String auctionOwner;
    private String auctionKey;
    /**
     * Search text from seinc; the empty string selects filter mode in sendPageRequest.
     */
    private String pageToken;
    private String[][] categoryTable = new String[][] {{"武器", "wuqi"},
            {"装备", "zhb"}, {"宠物", "petfl"}, {"宠物装备", ""}, {"宠物技能", ""},
            {"道具", "djfl"}, {"配方", "pffl"}};

    public static AuctionController getInstance() {
        if (instance == null) {
            instance = new AuctionController();
        }

        return instance;
    }

    /**
     * Returns true when the command was consumed. The stages run in a fixed order, the go commands
     * first and then the llpm, wypm and wdpm branches, each gated on the current screen's name, so
     * a handler string such as menu or onac means something different on each screen.
     */
    public final boolean invoke(final Object handler, final Object[] context) {
        boolean absorbed;
        Screen screen;
        String cmd;

        if ("go".equals(handler)) {
            cmd = (String) context[0];

            // Clears paging and every filter, search and selection field before showing the
            // screen; no page request is sent here.
            if ("llpm".equals(cmd)) {
                AccountController.instance.resetPaging();
                selectedEntry = null;
                auctionOwner = "";
                auctionKey = "";
                pageToken = "";
                buyoutPrice = 0;
                MainMIDlet.showScreen("llpm", new DataNode());
                absorbed = true;
            } else if ("wypm".equals(cmd)) {
                // Bound values start at zero and empty text, and item holds a fresh BagEntry so
                // later branches can fill that same object in place.
                DataNode bind = new DataNode();
                bind.setValue("item", (Object) new BagEntry());
                bind.setValue("qpjg", (int) 0);
                bind.setValue("ykjg", (int) 0);
                bind.setValue("iname", "");
                bind.setValue("mess", "");

                screen = UiManager.loadScreen("wypm", bind);

                // Preselects the option named twel in the time group; the selected option's name
                // is the last string the auct branch writes.
                Option hours = (Option) screen.findByName("twel");
                OptionGroup timeSelect = (OptionGroup) screen.findByName("time");
                timeSelect.select(hours, true);

                MainMIDlet.show(screen);
                // Staging restarts on tab 0 with an empty staged entry.
                pageIndex = 0;
                auctionItem = new BagEntry();
                auctionPage = 0;
                absorbed = true;
            } else if ("wdpm".equals(cmd)) {
                selectedEntry = null;
                // Requests the wdpm list before showing the screen; rows arrive through the 2564
                // case of tryHandle.
                messenger.createPacket((byte) 10, (byte) 4)
                        .send();
                MainMIDlet.showScreen("wdpm", null);
                absorbed = true;
            } else {
                absorbed = false;
            }
        } else {
            absorbed = false;
        }

        if (absorbed) {
            return true;
        }

        screen = UiManager.getCurrentScreen();

        Panel pane;

        if ("llpm".equals(screen.name)) {
            if ("auct".equals(handler)) {
                // context carries the two filter strings, and the search text is cleared so
                // sendPageRequest uses filter mode.
                auctionOwner = (String) context[0];
                auctionKey = (String) context[1];
                pageToken = "";
                sendPageRequest(pageToken, AccountController.instance.pageOffset());
                absorbed = true;
            } else if ("mess".equals(handler)) {
                if (selectedEntry == null) {
                    absorbed = true;
                } else {
                    PetPanel.instance.handleProperty(selectedEntry.getInt2(
                            "itid") + "", selectedEntry.getString2("type"));
                    absorbed = true;
                }
            } else if ("wyjp".equals(handler)) {
                if (selectedEntry == null) {
                    absorbed = true;
                } else {
                    // Offers bids from the row's current jpjg up to 100000000; the onac branch
                    // below still rejects any value not above jpjg.
                    MainMIDlet.showNumberInput("wyjp",
                            selectedEntry.getInt2("jpjg"),
                            100000000,
                            null,
                            "输入竞拍价");
                    absorbed = true;
                }
            } else if ("wyyk".equals(handler)) {
                if (selectedEntry == null) {
                    absorbed = true;
                } else {
                    // A ykjg of 0 shows an alert instead of sending; otherwise a 10/3 packet
                    // carries the row id and ykjg as the amount.
                    buyoutPrice = selectedEntry.getInt2("ykjg");
                    if (buyoutPrice == 0) {
                        MainMIDlet.showAlert(UiManager.getString("auction_mes8"),
                                new String[]{"返回"},
                                new String[]{"close"});
                        absorbed = true;
                    } else {
                        messenger.createPacket((byte) 10, (byte) 3)
                                .writeInt(selectedEntry.getId())
                                .writeInt(selectedEntry.getInt2("ykjg"))
                                .send();
                        absorbed = true;
                    }
                }
            } else if ("sswp".equals(handler)) {
                // Opens a text field of at most 10 characters whose submit raises seinc with the
                // field itself as context.
                InputField searchInput = new InputField();
                searchInput.setMaxLength(10);
                searchInput.setOnSubmit("seinc(this)");
                searchInput.activate();
                absorbed = true;
            } else if ("seinc".equals(handler)) {
                // New search text restarts paging, so the request goes to the first offset.
                pageToken = ((InputField) context[0]).getText();
                AccountController.instance.resetPaging();
                sendPageRequest(pageToken,
                        AccountController.instance.pageOffset());
                absorbed = true;
            } else if ("privp".equals(handler)) {
                // priv and next step AccountController's page state, which returns the offset to
                // request.
                sendPageRequest(pageToken,
                        AccountController.instance.prevPage());
                absorbed = true;
            } else if ("nextp".equals(handler)) {
                sendPageRequest(pageToken,
                        AccountController.instance.nextPage());
                absorbed = true;
            } else if ("jumpp".equals(handler)) {
                // Page numbers are bounded by 1 and the page count AccountController holds.
                MainMIDlet.showNumberInput("jumpp",
                        1,
                        AccountController.instance.getPageCount(),
                        null,
                        "输入页码");
                absorbed = true;
            } else if (MainMIDlet.handleInputCommand(handler, context)) {
                absorbed = true;
            } else if ("onac".equals(handler)) {
                // The popup's inputTag tells which number input was confirmed, since jumpp and
                // wyjp both end in onac.
                String slot = UiManager.getCurrentPopup().getBinding()
                        .getString("inputTag");
                if ("jumpp".equals(slot)) {
                    int targetPage = MainMIDlet.getInputNumber();
                    // An out-of-range page is dropped without a message.
                    if (AccountController.instance.isValidPage(targetPage)) {
                        AccountController.instance.pageIndex = targetPage;
                        sendPageRequest(pageToken,
                                AccountController.instance.pageOffset());
                    }
                    absorbed = true;
                } else if ("wyjp".equals(slot)) {
                    int bid = MainMIDlet.getInputNumber();
                    // Reads selectedEntry without a null check; the wyjp input opens only while a
                    // row is selected. With jpjg 200, a bid of 200 is refused and 201 is sent in a
                    // 10/3 packet.
                    if (bid <= selectedEntry.getInt2("jpjg")) {
                        MainMIDlet.showMessage(UiManager.getString("auction_mes3"));
                        absorbed = true;
                    } else {
                        buyoutPrice = bid;
                        messenger.createPacket((byte) 10, (byte) 3)
                                .writeInt(selectedEntry.getId()).writeInt(bid)
                                .send();
                        absorbed = true;
                    }
                } else {
                    absorbed = true;
                }
            } else if ("menu".equals(handler)) {
                // A null context means no row, so applyEnabled gets null and the full list of six
                // names.
                pane = screen.getPanel("pmmu");

                if (context[0] == null) {
                    AccountController.applyEnabled(pane,
                            null,
                            new String[]{"mes", "wyjp", "ykjp", "priv", "next",
                                         "jump"});
                    MainMIDlet.show(pane);
                    absorbed = true;
                } else {
                    selectedEntry = (GameObject) context[0];
                    String[] enableItems = null;
                    String[] disableItems = null;

                    // The ykjp name moves between the two arrays handed to applyEnabled depending
                    // on whether the row's ykjg is zero; the other five names always go in the
                    // second array when a row exists.
                    if (selectedEntry.getInt2("ykjg") != 0) {
                        disableItems = new String[]{"mes", "wyjp", "ykjp",
                                                    "priv", "next", "jump"};
                    } else {
                        disableItems = new String[]{"mes", "wyjp", "priv",
                                                    "next", "jump"};
                        enableItems = new String[]{"ykjp"};
                    }

                    AccountController.applyEnabled(pane,
                            disableItems,
                            enableItems);
                    MainMIDlet.show(pane);
                    absorbed = true;
                }
            } else {
                absorbed = false;
            }
        } else {
            absorbed = false;
        }

        if (absorbed) {
            return true;
        }

        screen = UiManager.getCurrentScreen();

        // The current screen's data node, which the wypm branches read and write under item,
        // iname, mess and the price field names.
        DataNode binding = screen.getBinding();

        if ("wypm".equals(screen.name)) {
            if ("bwypm".equals(handler)) {
                // Leaving wypm drops the cached slots and companion cache before going back, the
                // same steps as the 2561 reply.
                Player.mainPlayer.clearCachedSlots();
                Player.mainPlayer.clearCompanionCache();
                UiManager.handleCommand(new Command2("!back"));
                absorbed = true;
            } else if ("gdes".equals(handler)) {
                // Shows the hovered entry as name, x, count in the popup's gname label, or empty
                // text for a missing or empty slot.
                BagEntry slotEntry = (BagEntry) context[0];
                String groupName = "";
                if (slotEntry != null && !slotEntry.isEmpty()) {
                    groupName = slotEntry.getItemName() + "x"
                            + slotEntry.getShort("num") + "";
                }

                Label label = (Label) UiManager.getCurrentPopup().findByName(
                        "gname");
                label.setText(groupName);

                absorbed = true;
            } else if ("chag".equals(handler)) {
                if (context.length > 0) {
                    // An explicit argument picks the tab directly and is passed with 12 to
                    // PetPanel.fillListByType; the short cast truncates values outside the short
                    // range.
                    int parsed = Integer.parseInt((String) context[0]);
                    pageIndex = (short) parsed;
                    PetPanel.fillListByType(parsed, 12);
                } else {
                    // Without an argument the tab cycles: 0 to 1, then 1 to 3 for a VIP or back to
                    // 0 otherwise, and 3 to 4, which wraps to 0.
                    pageIndex++;
                    if (pageIndex == 2) {
                        pageIndex = Player.mainPlayer.isVip() ? 3 : 0;
                    }

                    if (pageIndex > 3) {
                        pageIndex = 0;
                    }

                    // Activates the widget named pag plus the new index, for example pag3.
                    LeafWidget tabIcon = (LeafWidget) screen.findByName("pag"
                            + pageIndex + "");
                    tabIcon.activate();
                }

                absorbed = true;
            } else if ("puti".equals(handler)) {
                PetController.instance.showTab(12);
                absorbed = true;
            } else if ("putp".equals(handler)) {
                ChatController.showPetList();
                absorbed = true;
            } else if ("stobj".equals(handler)) {
                // A pet row supplies its cid for the companions lookup, and stockItem is cleared
                // so mesg and putpm act on the pet.
                DataNode line = (DataNode) context[0];
                int petId = line.getInt("cid");
                petItem = ((Ghost) Player.mainPlayer.companions.get(new Integer(
                        petId)));
                stockItem = null;
                pane = screen.getPanel("putm");
                MainMIDlet.show(pane);
                absorbed = true;
            } else if ("menu".equals(handler)) {
                BagEntry slotEntry = (BagEntry) context[0];
                // Empty bag slots are ignored; otherwise the value returned by copy(null) becomes
                // the candidate and petItem is cleared.
                if (!slotEntry.isEmpty()) {
                    pane = screen.getPanel("putm");
                    MainMIDlet.show(pane);
                    stockItem = (BagEntry) slotEntry.copy((GameObject) null);
                    petItem = null;
                }

                absorbed = true;
            } else if ("mesg".equals(handler)) {
                if (stockItem != null) {
                    PetPanel.showDetailBox(stockItem.getDescription());
                } else if (petItem != null) {
                    PetController.instance.showPet(petItem, true);
                }

                absorbed = true;
            } else if ("putpm".equals(handler)) {
                // A bag item asks for a quantity from 1 to its num with no target widget; the null
                // target is what routes the later onac into the staging path.
                if (stockItem != null) {
                    MainMIDlet.showNumberInput("",
                            1,
                            stockItem.getShort("num"),
                            null,
                            null);
                } else if (petItem != null) {
                    // A pet is staged at once with num 1 and no quantity prompt.
                    BagEntry petTemp = new BagEntry();
                    petTemp.setString("cate", "pet");
                    petTemp.setChild("item", petItem);
                    petTemp.setInt("num", 1);
                    petTemp.setEmpty(false);
                    BagEntry replaced = (BagEntry) binding.getValue("item");

                    // Return whatever was previously in the auction slot
                    if (replaced != null && !replaced.isEmpty()) {
                        // A displaced pet returns to the companion cache under its item id; any
                        // other entry is added back to the cached slot of the current tab.
                        if (replaced.getString2("cate").equals("pet")) {
                            Player.mainPlayer.getCompanionCache().put(new Integer(replaced.getItemId()),
                                    (Ghost) replaced.getItem());
                        } else {
                            Player.mainPlayer.getCachedSlot(pageIndex)
                                    .addItem(replaced);
                        }
                    }

                    // The staged pet is removed from the companion cache, the same cache a
                    // displaced pet is put back into.
                    Player.mainPlayer.getCompanionCache().remove(new Integer(petItem.getId()));
                    // The binding's item object is kept and passed to petTemp.copy, then marked
                    // non-empty and refreshed; the item key itself is never reassigned.
                    petTemp.copy(replaced);
                    replaced.setEmpty(false);
                    replaced.refresh();
                    binding.setValue("iname", petItem.getName() + ","
                            + petTemp.getShort("num") + "");
                    binding.setValue("mess", petTemp.getDescription());
                    auctionItem = petTemp;
                    petItem = null;
                    MainMIDlet.closePopup();
                }

                absorbed = true;
            } else if ("qpac".equals(handler)) {
                // qpac and ykac both take 1 to 100000000 and target their named field, so onac
                // stores the result under that field's name.
                MainMIDlet.showNumberInput("",
                        1,
                        100000000,
                        screen.findByName("qpjg"),
                        null);
                absorbed = true;
            } else if ("ykac".equals(handler)) {
                MainMIDlet.showNumberInput("",
                        1,
                        100000000,
                        screen.findByName("ykjg"),
                        null);
                absorbed = true;
            } else if (MainMIDlet.handleInputCommand(handler, context)) {
                absorbed = true;
            } else if ("onac".equals(handler)) {
                // A non-null target means a price input; a null target means the quantity prompt
                // from putpm, which requires stockItem to be set.
                int amount = MainMIDlet.getInputNumber();
                ActionWidget confirmBtn = (ActionWidget) MainMIDlet.getInputTarget();
                if (confirmBtn != null) {
                    binding.setValue(confirmBtn.name, new Integer(amount));
                    absorbed = true;
                } else {
                    MainMIDlet.closePopup();
                    stockItem.setInt("num", amount);
                    auctionItem = stockItem;
                    BagEntry oldEntry = (BagEntry) binding.getValue("item");

                    // The previously staged entry goes back where it came from: pets to the
                    // companion cache, other items to the auctionPage slot recorded when they were
                    // staged.
                    if (oldEntry != null && !oldEntry.isEmpty()) {
                        if (oldEntry.getString2("cate").equals("pet")) {
                            Player.mainPlayer.getCompanionCache().put(new Integer(oldEntry.getItemId()),
                                    (Ghost) oldEntry.getItem());
                        } else {
                            Player.mainPlayer.getCachedSlot(auctionPage)
                                    .addItem(oldEntry);
                        }
                    }

                    // auctionPage must be used for the old entry before it is overwritten.
                    // Example: an old item from tab 1 replaced by one from tab 3 returns to tab 1,
                    // and then auctionPage becomes 3.
                    auctionPage = pageIndex;
                    // Removes the chosen amount at the item's index from the current tab's cached
                    // slot.
                    Player.mainPlayer.getCachedSlot(pageIndex).removeItem(stockItem.getShort("index"),
                            stockItem.getString2("cate"),
                            stockItem.getItemId(),
                            amount);
                    stockItem.copy(oldEntry);
                    oldEntry.setEmpty(false);
                    oldEntry.refresh();
                    binding.setValue("iname", oldEntry.getItemName() + ","
                            + oldEntry.getShort("num") + "");
                    binding.setValue("mess", oldEntry.getDescription());
                    stockItem = null;
                    absorbed = true;
                }
            } else if ("put".equals(handler)) {
                pane = screen.getPanel("puit");
                MainMIDlet.show(pane);
                absorbed = true;
            } else if ("auct".equals(handler)) {
                if (auctionItem == null || auctionItem.isEmpty()) {
                    MainMIDlet.showMessage(UiManager.getString("auction_mes0"));
                    absorbed = true;
                } else {
                    InputField startField = (InputField) screen.findByName("qpjg");
                    InputField buyoutField = (InputField) screen.findByName("ykjg");
                    // parseInt throws NumberFormatException if either field holds text that is not
                    // an integer.
                    int startPrice = Integer.parseInt(startField.getText());
                    int buyoutPriceVal = Integer.parseInt(buyoutField.getText());

                    // The start price must be positive and, when a buyout is set, no larger than
                    // it: start 500 with buyout 300 is refused, while start 500 with buyout 0 or
                    // 500 is sent.
                    if (startPrice <= 0) {
                        MainMIDlet.showMessage(UiManager.getString("auction_mes1"));
                        absorbed = true;
                    } else if (startPrice > buyoutPriceVal && buyoutPriceVal != 0) {
                        MainMIDlet.showMessage(UiManager.getString("auction_mes2"));
                        absorbed = true;
                    } else {
                        Packet auctionPacket = messenger.createPacket((byte) 10,
                                (byte) 1);
                        String auctionType = auctionItem.getString2("cate");
                        auctionPacket.writeString(auctionType);

                        // Pets are sent with -1 as both page and index instead of a slot position.
                        if ("pet".equals(auctionType)) {
                            auctionPacket.writeByte(-1);
                            auctionPacket.writeShort(-1);
                        } else {
                            auctionPacket.writeByte(auctionPage);
                            auctionPacket.writeShort(auctionItem.getShort("index"));
                        }

                        // After the position come the item id, quantity, the string slver, start
                        // price, buyout price, and finally the time group's selected option name.
                        auctionPacket.writeInt(auctionItem.getItemId());
                        auctionPacket.writeShort(auctionItem.getShort("num"));
                        auctionPacket.writeString("slver");
                        auctionPacket.writeInt(startPrice);
                        auctionPacket.writeInt(buyoutPriceVal);

                        OptionGroup durationGroup =
                                (OptionGroup) screen.findByName("time");
                        auctionPacket.writeString(durationGroup.getSelected().name);
                        auctionPacket.send();
                        absorbed = true;
                    }
                }
            } else {
                absorbed = false;
            }
        } else {
            absorbed = false;
        }

        if (absorbed) {
            return true;
        }

        screen = UiManager.getCurrentScreen();

        if ("wdpm".equals(screen.name)) {
            // Selecting a row shows its details at once, whereas menu only records the row and
            // opens pmenu.
            if ("sele".equals(handler)) {
                selectedEntry = (GameObject) context[0];
                PetPanel.instance.handleProperty(selectedEntry.getInt2("itid")
                        + "", selectedEntry.getString2("type"));
                absorbed = true;
            } else if ("menu".equals(handler)) {
                selectedEntry = (GameObject) context[0];
                pane = screen.getPanel("pmenu");
                MainMIDlet.show(pane);
                absorbed = true;
            } else if ("gmes".equals(handler)) {
                PetPanel.instance.handleProperty(selectedEntry.getInt2("itid")
                        + "", selectedEntry.getString2("type"));
                absorbed = true;
            } else if ("escpm".equals(handler)) {
                // Sends 10/5 with the selected row's id, and does nothing when no row is selected.
                if (selectedEntry == null) {
                    absorbed = true;
                } else {
                    messenger.createPacket((byte) 10, (byte) 5)
                            .writeInt(selectedEntry.getId()).send();
                    absorbed = true;
                }
            } else {
                absorbed = false;
            }
        } else {
            absorbed = false;
        }

        if (absorbed) {
            return true;
        }

        return false;
    }

    // A non-empty keyword searches by text; otherwise the chosen category filter is sent
    private void sendPageRequest(final String keyword, final int targetPage) {
        Packet pkt;

        // keyword must not be null; every caller passes pageToken, which is only ever set to the
        // empty string or field text.
        if (!keyword.equals("")) {
            pkt = messenger.createPacket((byte) 10, (byte) 2);
            pkt.writeString("");
            pkt.writeString("");
            pkt.writeString(keyword);
            pkt.writeInt(targetPage);
            pkt.send();
        } else {
            pkt = messenger.createPacket((byte) 10, (byte) 2);
            // These hold what the last auct command supplied; just after entering llpm both are
            // empty.
            pkt.writeString(auctionOwner);
            pkt.writeString(auctionKey);
            pkt.writeString("");
            pkt.writeInt(targetPage);
            pkt.send();
        }
    }

    /**
     * Returns true for the five reply commands below and false for any other, so other handlers
     * can be tried.
     */
    public final boolean tryHandle(final Packet packet) {
        Packet resp;

        switch (packet.getCommand()) {
            case 2561:
                // Same cleanup and back navigation as the bwypm command.
                Player.mainPlayer.clearCachedSlots();
                Player.mainPlayer.clearCompanionCache();
                UiManager.handleCommand(new Command2("!back"));
                return true;

            case 2562:
                // Rows are read only if the llpm screen exists; otherwise the packet body is left
                // unread but still reported as handled.
                Widget pmScreen = MainMIDlet.findScreen("llpm");
                if (pmScreen != null) {
                    selectedEntry = null;
                    FlowContainer listContainer = (FlowContainer) pmScreen
                            .findByName("pmlist");

                    // Reads a byte and a short for the page label, then a short row count; these
                    // reads must stay in this order to match the packet body.
                    AccountController.instance.updatePageLabel(listContainer,
                            packet.readByte(),
                            packet.readShort(),
                            pmScreen.findByName("page"));

                    short entryCount = packet.readShort();
                    for (int i = 0; i < entryCount; i++) {
                        GameObject entry = new GameObject();
                        // Each row is loaded with the pmmd layout and then given display fields:
                        // left is the name, x and the count, so an itnu of 5 ends left with x5;
                        // mid is jpjg and right is ykjg.
                        entry.load(packet.bundle.reader, "pmmd");
                        entry.setString("left", entry.getString2("itna") + "x"
                                + entry.getShort("itnu") + "");
                        entry.setLong("mid", entry.getInt2("jpjg"));
                        entry.setLong("right", entry.getInt2("ykjg"));
                        listContainer.addItemByKey(entry);
                    }

                    // onListUpdate runs only after all rows have been added.
                    AccountController.instance.onListUpdate(listContainer);
                }

                return true;

            case 2563:
                // Re-requests the current page with the same search text and offset, so the list
                // shows the change.
                selectedEntry = null;
                sendPageRequest(pageToken,
                        AccountController.instance.pageOffset());
                buyoutPrice = 0;
                return true;

            case 2564:
                Screen activeScreen = UiManager.getCurrentScreen();

                // Fills the list only while wdpm is current; otherwise the count and rows stay
                // unread.
                if ("wdpm".equals(activeScreen.name)) {
                    short count = packet.readShort();
                    activeScreen = UiManager.getCurrentScreen();
                    FlowLayout desc = (FlowLayout) activeScreen.findByName("desc");
                    // desc may be absent, so its text is cleared only when it is found.
                    if (desc != null) {
                        desc.setText("");
                    }

                    FlowContainer pmList = (FlowContainer) activeScreen
                            .findByName("pmls");
                    pmList.markDirty();

                    for (int i = 0; i < count; i++) {
                        GameObject entry = new GameObject();
                        entry.load(packet.bundle.reader, "pmmd");
                        entry.setString("left", entry.getString2("itna") + "x"
                                + entry.getShort("itnu") + "");
                        entry.setLong("mid", entry.getInt2("jpjg"));
                        entry.setLong("right", entry.getInt2("ykjg"));
                        pmList.addItemByKey(entry);
                    }
                }

                return true;

            case 2565:
                // Answers by sending the same 10/4 request that the wdpm go command sends.
                resp = messenger.createPacket((byte) 10, (byte) 4);
                resp.send();
                return true;

            default:
                return false;
        }
    }

    /**
     * Handles nothing and always returns false.
     */
    public final boolean tryHandleDefault(final Packet packet) {
        return false;
    }
}
