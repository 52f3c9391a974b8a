/*
 * Routes chat-screen actions and incoming chat packets between the UI, ChatPanel and the server
 * connection. invoke looks up which chat screen is loaded: private input, public input, chat log
 * or map chat, in that order. It then handles the named action against that screen, building a
 * draft in the message field and sending it through sendMessage, which throttles and writes a
 * packet. tryHandle turns received chat packets into formatted lines, stores them through
 * ChatPanel and appends them to an open chat log. Channel switches move unsent text through
 * pendingMessage, and a private send leaves targetName and message set for the later confirmation
 * packet.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.util.Enumeration;

public final class ChatController implements CommandListener2, PacketHandler, ModuleNames, CommandHandler {
	/**
	 * Read once when the class is initialised, so every packet this controller sends goes through
	 * the connection MainMIDlet held at that moment.
	 */
	private static Connection2 connection = MainMIDlet.connection;

	public static ChatController instance = null;

	/**
	 * Creates the controller on the first call and reuses it afterwards; because instance is
	 * public, a value assigned there directly is what later calls return.
	 */
	public static ChatController getInstance() {
		if (instance == null) {
			instance = new ChatController();
		}
		return instance;
	}

	/**
	 * Draft text being composed. Item, pet and face insertions append to it and push it back to
	 * the "mesc" field; the private-send confirmation also reads it.
	 */
	private String message = "";

	/**
	 * Input text carried across a channel switch; openChannel moves it into message and empties
	 * it.
	 */
	private String pendingMessage = "";

	/**
	 * Private-chat recipient, set by a private send, setPrivateTarget or setTargetName, and reused
	 * when the private-send confirmation arrives.
	 */
	private String targetName = "";

	/**
	 * Name and id from the chat-log line last chosen by "mlog" or "menu"; a null data node leaves
	 * the previous values in place.
	 */
	private String partnerName = "";

	private String partnerId = "";

	/**
	 * Page shown in the paged list; the no-argument "chag" action cycles it.
	 */
	private int pageIndex;

	// ---------- Command Handler ----------

	public boolean invoke(Object action, Object args[]) {
		{

			// Each block below checks one screen. An action returns true from the first loaded
			// screen that handles it; otherwise control drops into the next block.
			Widget riss = MainMIDlet.findScreen("rpri");
			if (riss != null) {

				if ("cbak".equals(action)) {
					UiManager.handleCommand(new Command2("!back"));
					return true;
				}
				// In battle this pops back to the battle; otherwise it jumps straight to the menu
				// screen from GameState.
				if ("babc".equals(action)) {
					if (BattleScene.current != null) {
						UiManager.handleCommand(new Command2("!back"));
					} else {
						Screen s = (GameState.instance.getRiskMenu());
						UiManager.showScreen(s);
					}
					return true;
				}
				if ("chof".equals(action)) {
					GameState.instance.switchMode(GameState.CHAT_MODE);
					return true;
				}

				// Opens the channel picker with the option for the current chat tag preselected.
				if ("chan".equals(action)) {
					Panel cna = ((Screen) riss).findPanel("annl");
					Option opt = (Option) cna.findByName(ChatPanel.instance.chatTag);
					OptionGroup og = (OptionGroup) cna.findByName("chg");
					og.select(opt, true);
					MainMIDlet.show(cna);
					return true;
				}

				// Choosing a non-private channel leaves this private screen: non-empty typed text
				// is kept in pendingMessage and the public screen opens with it. Choosing private
				// only stores the tag.
				if ("setc".equals(action)) {

					ChatPanel.instance.chatTag = (String) args[0];
					if (!"prvte".equals(ChatPanel.instance.chatTag)) {
						String mesc = ((InputField) riss.findByName("mesc")).getText();

						if (!mesc.equals("")) {
							pendingMessage = mesc;
						}
						UiManager.handleCommand(new Command2("!back"));
						openChannel("talk");
					}
					return true;
				}
				// Saves the text typed so far before the pet tab opens, so a later "stobj" appends
				// to it rather than to an older draft.
				if ("puti".equals(action)) {
					message = (args[0] == null) ? "" : (String) args[0];
					PetController.instance.showTab(1);
					return true;
				}
				// A picked pet row carries its id in "cid" and its name in "left", as filled by
				// the pet list popups. The link text from addCatLine is appended to the draft and
				// shown in the input.
				if ("stobj".equals(action)) {
					MainMIDlet.closePopup();
					DataNode dn = (DataNode) args[0];
					int cid = Integer.parseInt(dn.getString("cid"));
					String name = dn.getString("left");
					String str = ChatPanel.instance.addCatLine(cid, "pet", name, "green", message);
					message = message + str;
					ChatPanel.instance.setValue("mesc", message);
					return true;
				}
				if ("putp".equals(action)) {
					message = (args[0] == null) ? "" : (String) args[0];
					showPetListRata();
					return true;
				}

				// Shows the item name followed by "x" and the count in the popup label, e.g. name
				// "Herb" with num 3 gives "Herbx3". A null or empty slot clears the label.
				if ("gdes".equals(action)) {
					BagEntry be = (BagEntry) args[0];
					String discribe = "";
					if (be != null) {
						if (!be.isEmpty()) {
							discribe = be.getItemName() + "x" + be.getShort("num");
						}
					}
					Label lab = (Label) UiManager.getCurrentPopup().findByName("gname");
					lab.setText(discribe);
					return true;
				}
				// With an argument the page is parsed, stored narrowed to short and the list
				// refilled. Without one the index steps 0 to 1, then 2 becomes 3 for VIP players
				// or 0 otherwise, and 4 wraps to 0. Non-VIP players cycle 0,1 and VIP players
				// 0,1,3.
				if ("chag".equals(action)) {
					if (args.length > 0) {
						int page = Integer.parseInt((String) args[0]);
						pageIndex = (short) page;
						PetPanel.fillList(page, 1);
					} else {
						pageIndex++;
						if (pageIndex == 2) {
							pageIndex = Player.mainPlayer.isVip() ? 3 : 0;
						}
						if (pageIndex > 3)
							pageIndex = 0;
						LeafWidget lf = ((LeafWidget) riss.findByName("pag" + pageIndex));
						lf.activate();
					}
					return true;
				}
				// An empty bag slot only closes the popup. Otherwise the item's category and
				// colour go into the link line appended to the draft.
				if ("menu".equals(action)) {
					BagEntry be = (BagEntry) args[0];
					MainMIDlet.closePopup();
					if (be.isEmpty()) {
						return true;
					}
					String str = ChatPanel.instance.addCatLine(be.getItemId(), be.getString2("cate"), be.getItemName(),
							be.getItem().getString2("color"), message);

					message = message + str;
					ChatPanel.instance.setValue("mesc", message);
					return true;
				}
				// args[0] is the current input and args[1] a face entry from buildFaceList; its
				// three-character code is appended only when ChatPanel.checkLimit accepts the
				// combined lengths.
				if ("face".equals(action)) {

					message = (args[0] == null) ? "" : (String) args[0];
					DataNode dn = (DataNode) args[1];
					String cid = dn.getString("cid");
					if (ChatPanel.checkLimit(message.length(), cid.length())) {
						message = message.concat(cid);
						ChatPanel.instance.setValue("mesc", message);
					}

					return true;
				}
				// Fills the five slots na0 to na4 with recent contacts in order; slots past the
				// end of the list get the fixed placeholder text.
				if ("sena".equals(action)) {
					Panel content = ((Screen) riss).findPanel("prim");
					for (int i = 0; i < 5; i++) {
						ActionWidget aw = (ActionWidget) content.findByName("na" + i);
						if (i >= ChatPanel.instance.recentMessages.size()) {
							aw.setText("最近联系人");
						} else {
							aw.setText((String) ChatPanel.instance.recentMessages.elementAt(i));
						}
					}
					MainMIDlet.show(content);
					return true;
				}
				// A temporary six-character input whose submit action calls "seinc" with the field
				// itself, copying its text into the "cont" recipient field.
				if ("sein".equals(action)) {
					InputField inf = new InputField();
					inf.setMaxLength(6);
					inf.setOnSubmit("seinc(this)");
					inf.activate();
					return true;
				}
				if ("seinc".equals(action)) {
					InputField in = (InputField) args[0];
					ChatPanel.instance.setValue("cont", in.getText());
					return true;
				}
				// Picks a recent contact by index; an index past the end is ignored but still
				// reported as handled.
				if ("set".equals(action)) {
					int ino = Integer.parseInt((String) args[0]);
					if (ino >= ChatPanel.instance.recentMessages.size()) {
						return true;
					}
					String in = (String) ChatPanel.instance.recentMessages.elementAt(ino);
					ChatPanel.instance.setValue("cont", in);
					return true;
				}

				// a message that is not sent falls through to the other screens
				if ("send".equals(action)) {

					if (args[0] == null) {
						MainMIDlet.showMessage(UiManager.getString("chat_send_msg"));
					} else {
						String tx = ChatPanel.loadDescriptor((String) args[0]);
						if ("".equals(tx)) {
							MainMIDlet.showMessage(UiManager.getString("chat_send_msg"));
						} else {
							// A second argument, given only on the private channel, replaces the
							// remembered recipient; without one the previous targetName is used.
							if (args.length > 1 && "prvte".equals(ChatPanel.instance.chatTag)) {
								targetName = (String) args[1];
							}
							if ("".equals(targetName) && "prvte".equals(ChatPanel.instance.chatTag)) {
								MainMIDlet.showMessage(UiManager.getString("chat_send_msg0"));
							} else {
								// Face codes such as "#07" are expanded first and bracketed
								// markers second. The screen is left whether or not sendMessage
								// accepted the message.
								message = decodeEscapes(tx, '#', 3);
								message = replaceFaceCodes(message);
								sendMessage(ChatPanel.instance.chatTag, targetName, message);

								returnToPreviousScreen();
								return true;
							}
						}
					}
				}
			}

		}
		{

			Widget riss = MainMIDlet.findScreen("talk");
			if (riss != null) {

				if ("cbak".equals(action)) {
					UiManager.handleCommand(new Command2("!back"));
					return true;
				}
				if ("babc".equals(action)) {
					if (BattleScene.current != null) {
						UiManager.handleCommand(new Command2("!back"));
					} else {
						Screen s = (GameState.instance.getRiskMenu());
						UiManager.showScreen(s);
					}
					return true;
				}

				if ("chan".equals(action)) {
					Panel cna = ((Screen) riss).findPanel("annl");
					Option opt = (Option) cna.findByName(ChatPanel.instance.chatTag);
					OptionGroup og = (OptionGroup) cna.findByName("chg");
					og.select(opt, true);
					MainMIDlet.show(cna);
					return true;
				}

				// The mirror of the private screen: picking private carries the typed text to the
				// private screen, while any other channel just updates the tag display.
				if ("setc".equals(action)) {

					ChatPanel.instance.chatTag = (String) args[0];
					if ("prvte".equals(ChatPanel.instance.chatTag)) {

						String mesc = ((InputField) riss.findByName("mesc")).getText();

						if (!"".equals(mesc)) {
							pendingMessage = mesc;
						}
						UiManager.handleCommand(new Command2("!back"));
						openChannel("rpri");

					} else {
						ChatPanel.instance.notifyChange("chtag");
					}
					return true;
				}
				if ("puti".equals(action)) {
					message = (args[0] == null) ? "" : (String) args[0];
					PetController.instance.showTab(1);
					return true;
				}
				if ("stobj".equals(action)) {
					MainMIDlet.closePopup();
					DataNode dn = (DataNode) args[0];
					int cid = Integer.parseInt(dn.getString("cid"));
					String name = dn.getString("left");
					String str = ChatPanel.instance.addCatLine(cid, "pet", name, "green", message);
					message = message + str;
					ChatPanel.instance.setValue("mesc", message);
					return true;
				}
				if ("putp".equals(action)) {
					message = (args[0] == null) ? "" : (String) args[0];
					showPetListRata();
					return true;
				}

				if ("gdes".equals(action)) {
					BagEntry be = (BagEntry) args[0];
					String discribe = "";
					if (be != null) {
						if (!be.isEmpty()) {
							discribe = be.getItemName() + "x" + be.getShort("num");
						}
					}
					Label lab = (Label) UiManager.getCurrentPopup().findByName("gname");
					lab.setText(discribe);
					return true;
				}
				if ("chag".equals(action)) {
					if (args.length > 0) {
						int page = Integer.parseInt((String) args[0]);
						pageIndex = (short) page;
						PetPanel.fillList(page, 1);
					} else {
						pageIndex++;
						if (pageIndex == 2) {
							pageIndex = Player.mainPlayer.isVip() ? 3 : 0;
						}

						if (pageIndex > 3)
							pageIndex = 0;
						LeafWidget lf = ((LeafWidget) riss.findByName("pag" + pageIndex));
						lf.activate();
					}
					return true;
				}
				if ("menu".equals(action)) {
					BagEntry be = (BagEntry) args[0];
					MainMIDlet.closePopup();
					if (be.isEmpty()) {
						return true;
					}
					String str = ChatPanel.instance.addCatLine(be.getItemId(), be.getString2("cate"), be.getItemName(),
							be.getItem().getString2("color"), message);

					message = message + str;
					ChatPanel.instance.setValue("mesc", message);
					return true;
				}
				if ("face".equals(action)) {

					message = (args[0] == null) ? "" : (String) args[0];
					DataNode dn = (DataNode) args[1];
					String cid = dn.getString("cid");
					if (ChatPanel.checkLimit(message.length(), cid.length())) {
						message = message.concat(cid);
						ChatPanel.instance.setValue("mesc", message);
					}

					return true;
				}
				// a message that is not sent falls through to the other screens
				if ("send".equals(action)) {

					if (args[0] == null) {
						MainMIDlet.showMessage(UiManager.getString("chat_send_msg"));
					} else {
						String tx = ChatPanel.loadDescriptor((String) args[0]);
						if ("".equals(tx)) {
							MainMIDlet.showMessage(UiManager.getString("chat_send_msg"));
						} else {
							// Public messages are sent with an empty recipient name.
							message = decodeEscapes(tx, '#', 3);
							message = replaceFaceCodes(message);
							sendMessage(ChatPanel.instance.chatTag, "", message);

							returnToPreviousScreen();
							return true;
						}
					}
				}
			}

		}
		{

			Widget riss = MainMIDlet.findScreen("clog");
			if (riss != null) {
				if ("cbak".equals(action)) {
					UiManager.handleCommand(new Command2("!back"));
					return true;
				}

				if ("babc".equals(action)) {
					if (BattleScene.current != null) {
						UiManager.handleCommand(new Command2("!back"));
					} else {
						Screen s = (GameState.instance.getRiskMenu());
						UiManager.showScreen(s);
					}
					return true;
				}
				// Switching the viewed channel rebuilds the whole log from that channel's stored
				// lines.
				if ("setc".equals(action)) {
					ChatPanel.instance.listTag = (String) args[0];
					fillChatLog(riss);
					ChatPanel.instance.notifyChange("cltag");
					return true;
				}
				if ("chan".equals(action)) {
					Panel cna = ((Screen) riss).findPanel("canl");
					Option opt = (Option) cna.findByName(ChatPanel.instance.listTag);
					OptionGroup og = (OptionGroup) cna.findByName("chg");
					og.select(opt, true);
					MainMIDlet.show(cna);
					return true;
				}
				// Makes the viewed log channel the sending channel, then opens the private or
				// public input screen to match.
				if ("tabc".equals(action)) {
					ChatPanel.instance.chatTag = ChatPanel.instance.listTag;
					toggleChannel();
					return true;
				}
				if ("tapv".equals(action)) {
					// Opens private chat to the speaker of the last chosen log line.
					setPrivateTarget(partnerName);
					return true;
				}
				if ("taad".equals(action)) {
					GameState.sendChat(partnerName);
					return true;
				}
				// Team request packets (16,4) and (16,3) carry the chosen speaker's id as an int;
				// only an empty id is skipped, so any other value must parse as a number.
				if ("titeam".equals(action)) {
					if (!"".equals(partnerId)) {
						connection.createPacket((byte) 16, (byte) 4).writeInt(Integer
								.parseInt(partnerId)).send();
					}
					return true;
				}
				if ("jiteam".equals(action)) {
					if (!"".equals(partnerId)) {
						connection.createPacket((byte) 16, (byte) 3).writeInt(Integer
								.parseInt(partnerId)).send();
					}
					return true;
				}
				if ("chtbt".equals(action)) {
					if (!"".equals(partnerId)) {
						CommandDispatcher.sendMemberAction("", Integer.parseInt(partnerId));
					}
					return true;
				}
				// Remembers the speaker of a selected log line without opening the action menu.
				if ("mlog".equals(action)) {
					if (args.length <= 0)
						return true;
					DataNode dn = (DataNode) args[0];
					if (dn != null) {
						partnerName = (String) dn.getValue("pname");
						partnerId = (String) dn.getValue("pid");
					}
					return true;
				}

				if ("menu".equals(action)) {

					if (args.length <= 0)
						return true;
					DataNode dn = (DataNode) args[0];
					Panel panel = ((Screen) riss).findPanel("clme");

					// visnums counts hidden button groups. The menu opens unless both are hidden:
					// the channel button on the chall, prvte and systm tabs, and the player
					// buttons when no speaker name is known.
					int visnums = 0;
					if ("chall".equals(ChatPanel.instance.listTag)
							|| "prvte".equals(ChatPanel.instance.listTag)
							|| "systm".equals(ChatPanel.instance.listTag)) {
						visnums++;
						panel.findByName("tbac").setVisible(false);

					} else {
						panel.findByName("tbac").setVisible(true);

					}
					if (dn != null) {
						partnerName = (String) dn.getValue("pname");
						partnerId = (String) dn.getValue("pid");
					}
					// A null name leaves the player buttons as they were last set.
					if (partnerName != null) {
						if ("".equals(partnerName)) {
							visnums++;
							panel.findByName("tprv").setVisible(false);
							panel.findByName("tadd").setVisible(false);

							panel.findByName("titeam").setVisible(false);
							panel.findByName("jiteam").setVisible(false);
							panel.findByName("chtbt").setVisible(false);
						} else {
							panel.findByName("tprv").setVisible(true);
							panel.findByName("tadd").setVisible(true);
							panel.findByName("titeam").setVisible(true);
							panel.findByName("jiteam").setVisible(true);
							panel.findByName("chtbt").setVisible(true);
						}
					}
					if (visnums < 2)
						MainMIDlet.show(panel);
					return true;
				}
			}

		}
		{

			// The map chat screen opened by openMapChat; it has no channel picker and always sends
			// on "top".
			Widget riss = MainMIDlet.findScreen("rata");
			if (riss != null) {

				if ("puti".equals(action)) {
					message = (args[0] == null) ? "" : (String) args[0];
					PetController.instance.showTab(1);
					return true;
				}
				if ("stobj".equals(action)) {
					MainMIDlet.closePopup();
					DataNode dn = (DataNode) args[0];
					int cid = Integer.parseInt(dn.getString("cid"));
					String name = dn.getString("left");
					String str = ChatPanel.instance.addCatLine(cid, "pet", name, "green", message);
					message = message + str;
					ChatPanel.instance.setValue("mesc", message);
					return true;
				}
				if ("putp".equals(action)) {
					message = (args[0] == null) ? "" : (String) args[0];
					showPetListRata();
					return true;
				}

				if ("gdes".equals(action)) {
					BagEntry be = (BagEntry) args[0];
					String discribe = "";
					if (be != null) {
						if (!be.isEmpty()) {
							discribe = be.getItemName() + "x" + be.getShort("num");
						}
					}
					Label lab = (Label) UiManager.getCurrentPopup().findByName("gname");
					lab.setText(discribe);
					return true;
				}
				if ("chag".equals(action)) {
					if (args.length > 0) {
						int page = Integer.parseInt((String) args[0]);
						pageIndex = (short) page;
						PetPanel.fillList(page, 1);
					} else {
						pageIndex++;
						if (pageIndex == 2) {
							pageIndex = Player.mainPlayer.isVip() ? 3 : 0;
						}

						if (pageIndex > 3)
							pageIndex = 0;
						LeafWidget lf = ((LeafWidget) riss.findByName("pag" + pageIndex));
						lf.activate();
					}
					return true;
				}
				if ("menu".equals(action)) {
					BagEntry be = (BagEntry) args[0];
					MainMIDlet.closePopup();
					if (be.isEmpty()) {
						return true;
					}
					String str = ChatPanel.instance.addCatLine(be.getItemId(), be.getString2("cate"), be.getItemName(),
							be.getItem().getString2("color"), message);

					message = message + str;
					ChatPanel.instance.setValue("mesc", message);
					return true;
				}
				if ("face".equals(action)) {

					message = (args[0] == null) ? "" : (String) args[0];
					DataNode dn = (DataNode) args[1];
					String cid = dn.getString("cid");
					if (ChatPanel.checkLimit(message.length(), cid.length())) {
						message = message.concat(cid);
						ChatPanel.instance.setValue("mesc", message);
					}

					return true;
				}

				// Unlike the other screens, a missing or empty text returns false here, and a
				// successful send pops one screen instead of calling returnToPreviousScreen.
				if ("send".equals(action)) {

					if (args[0] == null) {
						MainMIDlet.showMessage(UiManager.getString("chat_send_msg"));
						return false;
					}
					String tx = ChatPanel.loadDescriptor((String) args[0]);
					if ("".equals(tx)) {
						MainMIDlet.showMessage(UiManager.getString("chat_send_msg"));
						return false;
					}
					message = decodeEscapes(tx, '#', 3);
					message = replaceFaceCodes(message);
					sendMessage("top", "", message);
					UiManager.handleCommand(new Command2("!back"));
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Handles two chat commands and leaves all others to other handlers by returning false. Both
	 * handled commands report true even when nothing is shown.
	 */
	public boolean tryHandle(Packet pkt) {
		switch (pkt.getCommand()) {
			// Packet fields in order: channel, sender id, sender name, text, then two strings that
			// are read only to move past them. The line shown is tag label + speaker + text +
			// "<br/>".
			case 3839: {
				String cn = pkt.readString();

				int cid = pkt.readInt();
				String name = pkt.readString();
				String mesc = pkt.readString();
				pkt.readString();
				pkt.readString();
				StringBuffer sb = new StringBuffer();
				sb.append(ChatPanel.buildTagLabel(cn));
				sb.append(ChatPanel.formatSpeaker(name, cn));
				sb.append(mesc);
				sb.append("<br/>");
				mesc = sb.toString();
				// Routing by channel: "ctask" is only queued; "top" is queued and stored under
				// "systm"; "cast" is queued and stored under "chall" and its own channel. Every
				// other channel is also stored under both and appended to an open chat log.
				if ("ctask".equals(cn)) {
					ChatPanel.instance.enqueue(cn, mesc, (byte) 1);
				} else {

					if ("top".equals(cn)) {
						ChatPanel.instance.enqueue(cn, mesc, (byte) 1);
						ChatPanel.addMessage("systm", name, mesc, cid + "");
					} else {

						if ("cast".equals(cn)) {

							ChatPanel.instance.enqueue(cn, mesc, (byte) 1);
							ChatPanel.addMessage("chall", name, mesc, cid + "");
							ChatPanel.addMessage(cn, name, mesc, cid + "");

						} else {
							ChatPanel.addMessage("chall", name, mesc, cid + "");
							ChatPanel.addMessage(cn, name, mesc, cid + "");

							ChatPanel.instance.enqueue(cn, mesc, (byte) 1);
							appendToChatLog(cn);
						}
					}
				}
				return true;
			}
			// Confirms a private send. The line is rebuilt from targetName and message as they
			// were when sending, so these fields must not change before this packet arrives. On
			// any other chat tag the packet body is not read.
			case 3841:
				if ("prvte".equals(ChatPanel.instance.chatTag)) {
					int ncid = pkt.readInt();
					pkt.readString();
					pkt.readString();
					// add the target to the recent contacts
					ChatPanel.instance.addRecent(targetName);
					StringBuffer sb = new StringBuffer();
					sb.append(ChatPanel.buildTagLabel("prvte"));
					sb.append(ChatPanel.formatPrivateTo(targetName)).append(message);
					ChatPanel.addMessage("chall", targetName, sb.toString(), ncid + "");
					ChatPanel.addMessage("prvte", targetName, sb.toString(), ncid + "");
					ChatPanel.instance.enqueue("prvte", sb.toString(), (byte) 1);
					appendToChatLog("prvte");
				}
				return true;
		}
		return false;
	}

	/**
	 * Appends only the newest stored line, and only when the log screen is open and shows this
	 * channel or the combined "chall" tab. The array from takeMessages must be non-empty here.
	 */
	private void appendToChatLog(String channel) {
		Widget riss = MainMIDlet.findScreen("clog");
		if (riss != null
				&& (channel.equals(ChatPanel.instance.listTag) || ChatPanel.instance.listTag
						.equals("chall"))) {
			Widget chatLog = riss;
			Object[] botta = ChatPanel.takeMessages(ChatPanel.channelIndex(ChatPanel.instance.listTag));
			FlowContainer flowContainer = (FlowContainer) chatLog.findByName("chlog");

			String[] parr = (String[]) botta[botta.length - 1];
			DataNode dn = new DataNode();
			dn.setValue("pname", parr[0]);
			dn.setValue("txt", parr[1]);
			dn.setValue("pid", parr[2]);
			flowContainer.addItemByKey(dn);
		}
	}

	/**
	 * Declines every packet, so nothing is consumed by default.
	 */
	public boolean tryHandleDefault(Packet pkt) {
		return false;
	}

	// swaps [name] markers for the queued link text
	private static String replaceFaceCodes(String msg) {
		// For each piece from splitting on '[', the text before the first ']' is looked up against
		// index 1 of the queued chatLog entries. A match is replaced by that entry's index 2 and
		// the entry is removed, so each queued entry fills at most one marker. Unmatched or empty
		// markers keep their '[' text; the first piece is never re-prefixed.
		StringBuffer reBuffer = new StringBuffer();
		LogList chatLog = ChatPanel.instance.chatLog;
		String parts[] = StringUtil.split(msg, '[');
		for (int i = 0; i < parts.length; i++) {
			int index = parts[i].indexOf(']');

			if (index == -1)
				reBuffer.append(i == 0 ? parts[i] : ("[" + parts[i]));
			else {
				String name = parts[i].substring(0, index);

				if (name.equals("") || name == null) {
					reBuffer.append("[" + parts[i]);
				} else {
					boolean desire = false;
					int size = chatLog.size();
					for (int j = 0; j < size; j++) {
						String owner[] = (String[]) chatLog.get(j);
						if (name.equals(owner[1])) {
							reBuffer.append(owner[2]).append(parts[i].substring(index + 1, parts[i].length()));
							desire = true;
							chatLog.remove(j);
							break;
						}
					}
					if (!desire) {
						reBuffer.append("[" + parts[i]);
					}
				}

			}
		}

		return reBuffer.toString();
	}

	private long lastSendTime = 0;

	/**
	 * Drops any message sent within 5000 ms of the last accepted one and shows the fixed notice.
	 * lastSendTime starts at 0, so the first send always passes; the time is updated only on
	 * success. The packet (15,1) carries channel, recipient name and text as strings.
	 */
	private boolean sendMessage(String channel, String name, String mesg) {
		long elapsed = System.currentTimeMillis() - lastSendTime;
		if (elapsed < 5000) {
			MainMIDlet.showMessage("您说的太快了，休息会再说吧!");
			return false;
		}
		lastSendTime = System.currentTimeMillis();

		connection.createPacket((byte) 15, (byte) 1).writeString(channel).writeString(name).writeString(mesg).send();
		return true;
	}

	private static void returnToPreviousScreen() {
		if (BattleScene.current != null) {
			UiManager.handleCommand(new Command2("!back"));
		} else {
			Screen s = (GameState.instance.getRiskMenu());
			UiManager.showScreen(s);
		}
	}

	/**
	 * At each '#' the three characters starting there, e.g. "#07", go to ChatPanel.faceImage. A
	 * non-null result replaces them and skips two more characters. A null result, or an exception
	 * such as too few characters left, keeps the '#' and goes on with the next character.
	 */
	private static String decodeEscapes(String message, char target, int size) {
		char[] chs = message.toCharArray();

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < chs.length; i++) {
			char ch = chs[i];
			if (ch == '#') {
				String faceText = null;
				try {
					faceText = ChatPanel.faceImage(new String(chs, i, 3));
				} catch (Exception e) {
					faceText = null;
				}
				if (faceText == null) {
					result.append(ch);
				} else {
					result.append(faceText);
					i += 2;
				}
			} else
				result.append(ch);
		}
		return result.toString();
	}

	/**
	 * Chooses the input screen from the chat tag: the private screen for "prvte", the public one
	 * for every other tag.
	 */
	public final void toggleChannel() {
		if ("prvte".equals(ChatPanel.instance.chatTag)) {
			openChannel("rpri");
		} else {
			openChannel("talk");
		}
	}

	public final void setPrivateTarget(String name) {
		ChatPanel.instance.chatTag = "prvte";
		targetName = name;
		toggleChannel();
	}

	/**
	 * Sets the recipient and shows it in the "cont" field without opening a screen.
	 */
	public final void setTargetName(String name) {
		targetName = name;
		ChatPanel.instance.setValue("cont", targetName);
	}

	private void openChannel(String screen) {

		// Moves carried-over text into the draft and clears it, so it appears in the new input
		// field once and is not carried again.
		message = pendingMessage;
		pendingMessage = "";
		ChatPanel.instance.setValue("mesc", message);
		if ("rpri".equals(screen)) {
			ChatPanel.instance.setValue("cont", targetName);
		}

		// The face container is cleared and refilled each time the screen opens. The back button
		// gets "babc" during battle so leaving returns to the battle.
		Screen top = MainMIDlet.showScreen(screen, ChatPanel.instance);
		FlowContainer cf = (FlowContainer) top.findByName("cfac");
		cf.clear();
		ItemList itemList = buildFaceList();
		for (ListNode it = itemList.first(); it != null; it = it.next()) {
			DataNode dn = (DataNode) it;
			cf.addItemByKey(dn);
		}
		String act = BattleScene.current != null ? "babc" : "cbak";
		ActionWidget aw = (ActionWidget) top.findByName("talb");
		aw.setActionName(act);
	}

	public final void openChatLog() {
		Widget rootLayer = UiManager.loadScreen("clog", ChatPanel.instance);
		MainMIDlet.show(rootLayer);
		fillChatLog(rootLayer);
		ActionWidget aw = (ActionWidget) rootLayer.findByName("talb");
		aw.setActionName(BattleScene.current != null ? "babc" : "cbak");
	}

	/**
	 * Starts map chat with an empty draft and tag "map", then shows the same face list as the
	 * other input screens.
	 */
	public final void openMapChat() {
		message = "";
		ChatPanel.instance.chatTag = "map";
		ChatPanel.instance.setValue("mesc", message);
		Widget top = UiManager.loadScreen("rata", ChatPanel.instance);
		FlowContainer cf = (FlowContainer) top.findByName("cfac");
		cf.clear();
		ItemList itemList = buildFaceList();
		for (ListNode it = itemList.first(); it != null; it = it.next()) {
			DataNode dn = (DataNode) it;
			cf.addItemByKey(dn);
		}
		MainMIDlet.show(top);
	}

	/**
	 * Rebuilds the log from the viewed channel's stored lines, keeping speaker name, text and id
	 * on each row for "mlog" and "menu". When there is at least one row the canvas is refreshed
	 * before scrolling, and the newest row is scrolled into view, initialised and activated.
	 */
	private static void fillChatLog(Widget rootLayer) {
		Object[] messageList = ChatPanel.takeMessages(ChatPanel.channelIndex(ChatPanel.instance.listTag));
		FlowContainer chatLog = (FlowContainer) rootLayer.findByName("chlog");
		chatLog.clear();

		ActionWidget last = null;
		for (int i = 0, n = messageList.length; i < n; i++) {
			String parr[] = (String[]) messageList[i];
			DataNode dn = new DataNode();
			dn.setValue("pname", parr[0]);
			dn.setValue("txt", parr[1]);
			dn.setValue("pid", parr[2]);
			last = (ActionWidget) chatLog.addItemByKey(dn);
		}
		if (last != null) {
			EaCanvas lc = UiManager.getCanvas();

			lc.refresh();
			ScrollPane sc = UiManager.findLayer(last);
			if (sc != null) {
				sc.scrollToChild(last, false);
			}
			last.onInit();
			last.activate();
		}
	}

	/**
	 * Fills the "ptst" popup with one row per companion from getCompanionCache: name in "left",
	 * grade in "right", id in "cid", the keys "stobj" reads back. Enumeration stops at the end or
	 * at a null element.
	 */
	public static void showPetList() {
		Panel pl = UiManager.loadPopup("ptst", null);

		ActionWidget title = (ActionWidget) pl.findByName("title");
		title.setText("宠物列表");
		Label lme = (Label) pl.findByName("ltme");
		lme.setText("名称");
		Label rme = (Label) pl.findByName("rtme");
		rme.setText("等级");

		FlowContainer fc = (FlowContainer) pl.findByName("ptlt");
		if (Player.mainPlayer.getCompanionCache().size() > 0) {
			Enumeration en = Player.mainPlayer.getCompanionCache().elements();
			Ghost p = (Ghost) (en.nextElement());
			while (p != null) {
				DataNode dn = new DataNode();
				dn.setValue("left", p.getName());
				dn.setValue("right", p.getGrade());
				dn.setValue("cid", p.getId());
				fc.addItemByKey(dn);

				if (en.hasMoreElements()) {
					p = (Ghost) en.nextElement();
				} else {
					p = null;
				}
			}
		}
		MainMIDlet.show(pl);
	}

	/**
	 * Same popup and row layout as showPetList, but filled from the player's companions
	 * collection; reached through the "putp" action.
	 */
	private static void showPetListRata() {
		Panel pl = UiManager.loadPopup("ptst", null);

		ActionWidget title = (ActionWidget) pl.findByName("title");
		title.setText("宠物列表");
		Label lme = (Label) pl.findByName("ltme");
		lme.setText("名称");
		Label rme = (Label) pl.findByName("rtme");
		rme.setText("等级");

		FlowContainer fc = (FlowContainer) pl.findByName("ptlt");
		if (Player.mainPlayer.companions.size() > 0) {
			Enumeration en = Player.mainPlayer.companions.elements();
			Ghost p = (Ghost) (en.nextElement());
			while (p != null) {
				DataNode dn = new DataNode();
				dn.setValue("left", p.getName());
				dn.setValue("right", p.getGrade());
				dn.setValue("cid", p.getId());
				fc.addItemByKey(dn);

				if (en.hasMoreElements()) {
					p = (Ghost) en.nextElement();
				} else {
					p = null;
				}
			}
		}
		MainMIDlet.show(pl);
	}

	/**
	 * Builds 23 face entries for i from 0 to 22. Each has a three-character code that
	 * decodeEscapes recognises, e.g. i=7 gives "#07" with "face07.cpng" and i=15 gives "#15" with
	 * "face15.cpng".
	 */
	private static ItemList buildFaceList() {
		ItemList itemList = new ItemList();
		for (int i = 0; i < 23; i++) {
			GameObject dn = new GameObject();
			dn.setValue("cid", (i < 10 ? "#0" + i : "#" + i));
			dn.setValue("icon", ResourceCache.instance.loadModel("face" + (i < 10 ? "0" + i : i + "") + ".cpng"));
			itemList.add(dn);
		}
		return itemList;
	}

}
