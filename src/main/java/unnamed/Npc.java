/*
 * Models an on-map character whose fields are loaded from a data stream, then paired with a
 * MovableCharacter sprite placed at the stored map coordinates. Menu entries read from the stream
 * are kept as Vectors, and invoke("stepnpc") turns them into a menu panel whose items can start
 * scripts. Scripts call back into callScript, which opens dialog panels and blocks the script on
 * awaitSignal until it resumes, then returns and clears scriptResult. Queued messages, overlays,
 * bubbles and timers drive the per-frame drawing of floating numbers and speech. setInt and
 * setLong raise change notices for paired keys, which lookupFallback renders as "current/max"
 * text.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Npc extends Actor implements DialogListener, CommandListener2, PacketHandler, ModuleNames, CommandHandler, Owner {
    /**
     * Loaded once in the static initializer and shared by every instance as the shadow drawn under
     * each character.
     */
    public static final Image shadowImage;
    protected MovableCharacter sprite;
    /**
     * Set to this by the no-argument constructor; initCharacter asks it for the animation model
     * when the sprite has none.
     */
    protected Actor self;
    private ScriptRunner talkScript;
    private Panel menuPage;
    /**
     * Receives the value handed back to a blocked "say" or "guide" call; callScript reads it after
     * awaitSignal returns, then nulls it.
     */
    public Object scriptResult;
    private Animation anim;
    /**
     * One Vector per menu entry, laid out by readMenu: element 0 is the type, 1 the Integer id, 2
     * the text, then type-specific extras.
     */
    private Vector[] menuEntries;
    public boolean active;
    public int facing;
    public int frame;
    public int frameCount;
    /**
     * Grown one slot at a time by addHistory; null stands for an empty history and is restored by
     * resetState.
     */
    public int[] history;
    public int stat1;
    public int stat2;
    public int stat3;
    public int stat4;
    public int stat5;
    public int stat6;
    public int stat7;
    public int stat8;
    public int stat9;
    public int stat10;
    public int stat11;
    /**
     * -1 is the unset value, set in the constructor and restored by resetAll.
     */
    public int lastId;
    public int stat12;
    public int stat13;
    public int stat14;
    public int stat15;
    public boolean disabled;
    boolean hidden;
    /**
     * Gates both updateAnims and drawStatusEffects; drawStatusEffects clears it when a queued
     * message finishes, so each later message needs setActive(true) again.
     */
    public boolean messageActive;
    public Animation bubbleAnim;
    public int posX;
    public int posY;
    /**
     * Created lazily by setMessage; each element is a String[] whose slots are [0] kind, [1] value
     * and [2] a flag.
     */
    public Vector messageQueue;
    private String[] currentMessage;
    /**
     * Keyed by string; drawOverlays paints and advances each entry every call and drops it once
     * its animation is done.
     */
    private IntMap overlays;
    private ActionWidget talkBubble;
    /**
     * Counts the calls in which the talk bubble was painted; at 10 the bubble is cleared.
     */
    private int talkTimer;
    /**
     * Same role for the shout bubble, which lasts 15 calls.
     */
    private int shoutTimer;
    private ActionWidget shoutBubble;
    private Animation positiveNumberAnim;
    private Animation negativeNumberAnim;
    private Animation effectAnim;
    private Animation hpIconAnim;
    public Vector stateList1;
    public Vector stateList2;
    public Vector stateList3;
    public Vector stateList4;
    /**
     * Connection from which every outgoing packet in callScript is created; fixed when the class
     * loads.
     */
    public static Connection2 game;
    
    /**
     * frame and lastId start at -1 as "unset" markers, matching what resetState and resetAll
     * restore. The sprite is created here, so later methods can use it until setSprite replaces
     * it.
     */
    public Npc() {
        this.self = this;
        this.active = false;
        this.frame = -1;
        this.frameCount = 0;
        this.stat1 = 0;
        this.stat2 = 0;
        this.stat3 = 0;
        this.stat4 = 0;
        this.stat5 = 0;
        this.stat6 = 0;
        this.stat7 = 0;
        this.stat8 = 0;
        this.stat9 = 0;
        this.stat10 = 0;
        this.stat11 = 0;
        this.lastId = -1;
        this.stat12 = 0;
        this.stat13 = 0;
        this.stat14 = 0;
        this.stat15 = 0;
        this.hidden = false;
        this.messageActive = false;
        this.stateList1 = new Vector();
        this.stateList2 = new Vector();
        this.stateList3 = new Vector();
        this.stateList4 = new Vector();
        this.sprite = new MovableCharacter();
    }
    
    /**
     * Reads the fields and then builds the sprite. Any exception is logged rather than rethrown,
     * so a failed load still yields an object, possibly only partly filled.
     */
    public Npc(final DataInputStream dataInputStream, final String s) {
        this();
        try {
            this.load(dataInputStream, s);
            this.initCharacter();
        }
        catch (Exception ex) {
            ConsoleForm.logError("Entity<init> " + this.getName(), ex);
        }
    }
    
    /**
     * Requires the integer fields mapx and mapy and the string chan. Direction is 4 when chan
     * equals "left" and 8 for any other value. An animation is copied in only when the sprite has
     * none, so one set earlier is kept. Errors are logged, not rethrown.
     */
    public void initCharacter() {
        try {
            this.sprite.setName(this.getName());
            this.sprite.setVisible(false);
            if (this.sprite.getAnimation() == null) {
                final MovableCharacter sprite = this.sprite;
                Animation animation = null;
                final Resource model = this.self.getNpcAnimationModel();
                sprite.setAnimation((Animation)((Animation)model).copy(animation, false));
            }
            this.sprite.placeAt(this.getInt2("mapx"), this.getInt2("mapy"));
            this.sprite.setDirection((byte)("left".equals(this.getString2("chan")) ? 4 : 8));
            // Registers this NPC as the sprite's AI owner, so isBusy and onStepped below receive
            // its callbacks.
            this.sprite.setAiHandler((Owner)this);
        }
        catch (Exception ex) {
            ConsoleForm.logError("Entity.initCharacter " + this.getName(), ex);
        }
    }
    
    public final void loadMenu(final DataInputStream dataInputStream) {
        try {
            // The entry count is one signed byte, so at most 127 entries. A negative count makes
            // the array allocation throw, and that error is only logged. After the menu loads, the
            // descriptor icon is refreshed from the "icon" field.
            this.menuEntries = readMenu(dataInputStream.readByte(), dataInputStream);
            this.loadDescriptor(this.getString2("icon"));
        }
        catch (Exception ex) {
            ConsoleForm.logError("Entity.initMenu", ex);
        }
    }
    
    public final void addMenu(final DataInputStream dataInputStream) {
        try {
            // Reads exactly one entry and appends it after the existing ones, e.g. 3 entries plus
            // 1 gives 4, with the new one at index 3. loadMenu must have run first, because
            // menuEntries is dereferenced.
            final Vector[] menu = readMenu((byte)1, dataInputStream);
            final Vector[] menuEntries = new Vector[this.menuEntries.length + menu.length];
            System.arraycopy(this.menuEntries, 0, menuEntries, 0, this.menuEntries.length);
            System.arraycopy(menu, 0, menuEntries, this.menuEntries.length, menu.length);
            this.menuEntries = menuEntries;
        }
        catch (Exception ex) {
            ConsoleForm.logError("Entity.addmiand", ex);
        }
    }
    
    /**
     * Removes the first entry whose id (element 1) equals n; with no match the array is left
     * untouched. For 4 entries with the match at index 1, index 0 is copied, then indices 2..3
     * move to 1..2.
     */
    public final void removeMenuEntry(final int n) {
        int n2 = -1;
        for (int i = 0; i < this.menuEntries.length; ++i) {
            if ((int)this.menuEntries[i].elementAt(1) == n) {
                n2 = i;
                break;
            }
        }
        if (n2 == -1) {
            return;
        }
        final Vector[] menuEntries = new Vector[this.menuEntries.length - 1];
        System.arraycopy(this.menuEntries, 0, menuEntries, 0, n2);
        System.arraycopy(this.menuEntries, n2 + 1, menuEntries, n2, this.menuEntries.length - n2 - 1);
        this.menuEntries = menuEntries;
    }
    
    /**
     * "" clears the descriptor animation, and "ques" and "sigh" load their own models. Any other
     * value leaves the current animation unchanged.
     */
    public final void loadDescriptor(final String s) {
        if ("".equals(s)) {
            if (this.anim != null) {
                this.anim = null;
            }
            return;
        }
        if ("ques".equals(s)) {
            Animation animation = null;
            final Resource model = (Animation)ResourceCache.instance.getModel("question.anmt");
            this.anim = (Animation)model.copy(animation, false);
            return;
        }
        if ("sigh".equals(s)) {
            Animation animation2 = null;
            final Resource model2 = (Animation)ResourceCache.instance.getModel("sigh.anmt");
            this.anim = (Animation)model2.copy(animation2, false);
        }
    }
    
    // Each entry holds: type, id, text, then type-specific fields (task: id, name, state; talk/cscpt: script)
    private static Vector[] readMenu(final byte b, final DataInputStream dataInputStream) throws IOException {
        final Vector[] array = new Vector[b];
        for (int i = 0; i < b; ++i) {
            array[i] = new Vector();
            // The stream order is id, text, type, but each Vector stores them as type, id, text,
            // so readers index by the stored order.
            final int int1 = dataInputStream.readInt();
            final String utf = dataInputStream.readUTF();
            final String utf2 = dataInputStream.readUTF();
            array[i].addElement(utf2);
            array[i].addElement(new Integer(int1));
            array[i].addElement(utf);
            // Only these three types read extra fields. Any other type reads nothing more, so the
            // stream must carry no extras for it.
            if ("task".equals(utf2)) {
                final int int2 = dataInputStream.readInt();
                final String utf3 = dataInputStream.readUTF();
                final String utf4 = dataInputStream.readUTF();
                array[i].addElement(new Integer(int2));
                array[i].addElement(utf3);
                array[i].addElement(utf4);
            }
            else if ("talk".equals(utf2)) {
                final String utf5 = dataInputStream.readUTF();
                array[i].addElement(utf5);
            }
            else if ("cscpt".equals(utf2)) {
                final String utf6 = dataInputStream.readUTF();
                array[i].addElement(utf6);
            }
        }
        return array;
    }
    
    public final void setSprite(final MovableCharacter sprite) {
        this.sprite = sprite;
    }
    
    public final MovableCharacter getSprite() {
        return this.sprite;
    }
    
    public final Actor getSelf() {
        return this.self;
    }
    
    public final ScriptRunner getTalkScript() {
        return this.talkScript;
    }
    
    public final void tickSprite() {
        // Null check because setSprite accepts any value, including null.
        if (this.sprite != null) {
            this.sprite.stopMoving();
        }
    }
    
    public final boolean isIdle() {
        // Idle means not disabled and the sprite reports isHead; a null sprite here would throw.
        return !this.disabled && this.sprite.isHead();
    }
    
    public final void setSpritePos(final int n, final int n2) {
        this.sprite.forceMove(n, n2);
    }
    
    public void stepSprite() {
        this.sprite.removeFromChain();
    }
    
    /**
     * Draws the shadow at x 0 and the name and descriptor animation at the sprite's top offset, so
     * the caller positions the origin. It advances the descriptor one frame per call and always
     * returns false.
     */
    public boolean paintNpc(final Graphics graphics) {
        GraphicsUtil.drawImage(graphics, Npc.shadowImage, 0, 0, 0, 3);
        GraphicsUtil.drawText(graphics, this.getName(), 0, this.sprite.getTopY(), 33, 16777215, 0, 40);
        if (this.anim != null) {
            this.anim.nextFrame();
            this.anim.paintAt(graphics, 0, this.sprite.getTopY());
        }
        return false;
    }
    
    /**
     * Dispatches script commands by name. "say" and "guide" open a panel and block the script
     * until it is resumed; the remaining commands act at once and return null.
     */
    public final Object callScript(final ScriptRunner scriptRunner, final Object obj, Object[] array) {
        if ("say".equals(obj)) {
            // The one-argument form is widened to speaker "", the message, portrait "" and no
            // options, so the code below always sees four slots.
            if (array.length == 1) {
                final String s = (String)array[0];
                array = new Object[] { "", s, "", "" };
            }
            String s2 = (String)array[0];
            // An empty speaker becomes this NPC's name. Otherwise each "{rl.name}" is replaced
            // with the main player's name.
            if ("".equals(s2)) {
                s2 = this.getName();
            }
            else if (s2.indexOf("{rl.name}") != -1) {
                s2 = StringUtil.replaceAll(s2, "{rl.name}", Player.mainPlayer.getName());
            }
            final String s3 = (String)array[1];
            final String s4 = (String)array[2];
            Animation animation;
            // Portrait choice: "" copies this NPC's sprite animation, a single space creates an
            // empty animation, "{rl.cht}" copies the main player's animation, and any other text
            // loads that model with ".anmt" appended.
            if ("".equals(s4)) {
                final Resource model = this.sprite.getAnimation();
                animation = (Animation)model.copy(null, false);
            }
            else if (" ".equals(s4)) {
                animation = Animation.create((String)null);
            }
            else if ("{rl.cht}".equals(s4)) {
                final Resource model2 = Player.mainPlayer.sprite.getAnimation();
                animation = (Animation)model2.copy(null, false);
            }
            else {
                final Resource model3 = ResourceCache.instance.loadModel(s4 + ".anmt");
                animation = (Animation)model3.copy(null, false);
            }
            String[] array2;
            // Options are split on '|', and each option on '='. "1=Yes|2=No" gives keys ["1","2"]
            // and labels ["Yes","No"]. An option without exactly one '=' gets a null key, and its
            // first piece becomes the label, e.g. "a=b=c" gives label "a".
            if ("".equals(array[3])) {
                array2 = new String[0];
            }
            else {
                array2 = StringUtil.split((String)array[3], '|');
            }
            final String[] array3 = new String[array2.length];
            final String[] array4 = new String[array2.length];
            for (int i = 0, length = array2.length; i < length; ++i) {
                final String[] split;
                if ((split = StringUtil.split(array2[i], '=')).length == 2) {
                    array4[i] = split[0];
                    array3[i] = split[1];
                }
                else {
                    array4[i] = null;
                    array3[i] = split[0];
                }
            }
            final DataNode dataNode = new DataNode();
            dataNode.setValue("taker", s2);
            dataNode.setValue("anmt", animation);
            dataNode.setValue("mess", s3);
            dataNode.setValue("script", scriptRunner);
            Panel panel = MainMIDlet.openPanel("nsay", null);
            // With options the panel switches to a sub-panel named by their count, e.g. two
            // options use "nsay2".
            if (array4.length != 0) {
                panel = panel.getPanel("nsay" + array4.length);
            }
            dataNode.attachComponent(panel, true);
            final FlowContainer list = (FlowContainer)panel.findByName("meli");
            LeafWidget leafWidget = null;
            if (list != null) {
                list.markDirty();
                for (int j = 0; j < array4.length; ++j) {
                    final ActionWidget actionWidget = (LeafWidget)list.addItemByKey(dataNode);
                    actionWidget.setText(array3[j]);
                    // A null key is concatenated as the text "null" into the action string.
                    actionWidget.setActionName("slrply(" + array4[j] + ",this.datapd)");
                    // Remembers the first option widget; it stays null when the list widget is
                    // missing or there are no options.
                    if (leafWidget == null) {
                        leafWidget = (LeafWidget)actionWidget;
                    }
                }
            }
            // The message layout is rebound only when the panel has an "nnext" widget.
            if (panel.findByName("nnext") != null) {
                final FlowLayout widget = (FlowLayout)panel.findByName("mess");
                if (widget != null) {
                    widget.applyBinding(false);
                }
            }
            panel.getHandler().applyBinding(false);
            GameState.reopenTkzy();
            GameState.clearWindows();
            MainMIDlet.show(panel);
            UiManager.getCanvas();
            CommandDispatcher.refreshNavButtons(panel);
            if (leafWidget == null) {
                panel.findByName("ntsay");
            }
            // Blocks the script here. The result is read after it resumes and then cleared, so a
            // later call cannot return a stale value.
            scriptRunner.awaitSignal();
            final Object scriptResult = this.scriptResult;
            this.scriptResult = null;
            return scriptResult;
        }
        if ("guide".equals(obj)) {
            // Takes the panel name, message and portrait; unlike "say" there is no speaker slot.
            final String s5 = (String)array[0];
            final String s6 = (String)array[1];
            final String s7 = (String)array[2];
            Animation animation5 = null;
            if ("".equals(s7)) {
                final Resource model4 = this.sprite.getAnimation();
                animation5 = (Animation)model4.copy(null, false);
            }
            else if (" ".equals(s7)) {
                animation5 = Animation.create((String)null);
            }
            else {
                // Uses getModel instead of loadModel. When no model comes back, the portrait stays
                // null instead of failing.
                final Resource model5 = (Animation)ResourceCache.instance.getModel(s7 + ".anmt");
                if (model5 != null) {
                    animation5 = (Animation)model5.copy(null, false);
                }
            }
            String[] array5;
            if ("".equals(array[3])) {
                array5 = new String[0];
            }
            else {
                array5 = StringUtil.split((String)array[3], '|');
            }
            final String[] array6 = new String[array5.length];
            final String[] array7 = new String[array5.length];
            for (int k = 0, length2 = array5.length; k < length2; ++k) {
                final String[] split2;
                if ((split2 = StringUtil.split(array5[k], '=')).length == 2) {
                    array7[k] = split2[0];
                    array6[k] = split2[1];
                }
                else {
                    array7[k] = null;
                    array6[k] = split2[0];
                }
            }
            final DataNode dataNode2 = new DataNode();
            dataNode2.setValue("anmt", animation5);
            dataNode2.setValue("mess", s6);
            dataNode2.setValue("script", scriptRunner);
            final Panel openPanel = MainMIDlet.openPanel(s5, null);
            dataNode2.attachComponent(openPanel, true);
            final FlowContainer list2;
            if ((list2 = (FlowContainer)openPanel.findByName("meli")) != null) {
                list2.markDirty();
                for (int l = 0; l < array7.length; ++l) {
                    final ActionWidget actionWidget3 = (LeafWidget)list2.addItemByKey(dataNode2);
                    actionWidget3.setText(array6[l]);
                    // Option actions go to "ntguide" instead of "slrply", with the same null-key
                    // behaviour.
                    actionWidget3.setActionName("ntguide(" + array7[l] + ",this.datapd)");
                }
            }
            MainMIDlet.show(openPanel);
            scriptRunner.awaitSignal();
            final Object scriptResult2 = this.scriptResult;
            this.scriptResult = null;
            return scriptResult2;
        }
        else {
            // Accepted but has no effect.
            if ("guidentask".equals(obj)) {
                return null;
            }
            if ("gettask".equals(obj)) {
                // gettask, paytask and replytask all assume the script's carrier is a Quest.
                CommandDispatcher.acceptTask((Quest)scriptRunner.getCarrier());
                return null;
            }
            if ("paytask".equals(obj)) {
                CommandDispatcher.instance.payTask((Quest)scriptRunner.getCarrier());
                return null;
            }
            if ("replytask".equals(obj)) {
                // Sends the quest id followed by the reply text in packet (8, 9).
                Npc.game.createPacket((byte)8, (byte)9).writeInt(((Quest)scriptRunner.getCarrier()).getId()).writeString((String)array[0]).send();
                return null;
            }
            if ("go".equals(obj)) {
                // Joins the arguments with commas, e.g. args a and b give "go(a,b)", and runs the
                // result through the UI command parser.
                UiManager.handleCommand(UiManager.parseCommand("go(" + StringUtil.join(array, ",") + ")", (Widget)null));
                return null;
            }
            if ("sendpt".equals(obj)) {
                // The first two arguments must be Integers and become the packet header bytes;
                // byteValue keeps only the low 8 bits. The rest are written in order: Integers as
                // ints, anything else as its toString. Args 3, 4, 7, "x" give packet (3, 4)
                // carrying int 7 and then string "x".
                final Packet packet = Npc.game.createPacket(((Integer)array[0]).byteValue(), ((Integer)array[1]).byteValue());
                for (int n = 2; n < array.length; ++n) {
                    if (array[n] instanceof Integer) {
                        packet.writeInt((int)array[n]);
                    }
                    else {
                        packet.writeString(array[n].toString());
                    }
                }
                packet.send();
                return null;
            }
            if ("selnmenu".equals(obj)) {
                // Sends the two Integer arguments as ints in packet (14, 5).
                Npc.game.createPacket((byte)14, (byte)5).writeInt(((Integer)array[0]).intValue()).writeInt(((Integer)array[1]).intValue()).send();
                return null;
            }
            // The single argument is a complete command string, parsed and run as is.
            if ("onmess".equals(obj)) {
                UiManager.handleCommand(UiManager.parseCommand((String)array[0], (Widget)null));
            }
            // Unknown command names also fall through to null.
            return null;
        }
    }
    
    /**
     * Only "stepnpc" is handled. It returns true even when a battle is running or building the
     * menu failed; every other name returns false.
     */
    public boolean invoke(final Object obj, final Object[] array) {
        if ("stepnpc".equals(obj)) {
            final Npc npc = this;
            GameState.reopenTkzy();
            GameState.clearWindows();
            try {
                // The menu is built only outside a battle; during one the call just reopens and
                // clears the windows.
                if (BattleScene.current == null) {
                    Object o = null;
                    Npc npc2 = this;
                    if (this.menuPage != null) {
                        npc2.menuPage = null;
                    }
                    // Each step opens a fresh "pplt" panel, so items from an earlier visit are not
                    // carried over.
                    npc2.menuPage = MainMIDlet.openPanel("pplt", new DataNode());
                    for (int i = 0; i < npc2.menuEntries.length; ++i) {
                        final Vector vector = npc2.menuEntries[i];
                        final Npc npc3 = npc2;
                        final Object o2 = null;
                        final FlowContainer list = (FlowContainer)npc3.menuPage.findByName("nmenu");
                        final DataNode dataNode = new DataNode();
                        final int intValue = (int)vector.elementAt(1);
                        dataNode.setValue("id", intValue);
                        dataNode.setValue("txt", (String)vector.elementAt(2));
                        dataNode.setValue("npc", (Object)npc3);
                        final String s = (String)vector.elementAt(0);
                        // A task entry becomes a Quest built from stored elements 3 to 5. The icon
                        // depends only on whether the state equals "over".
                        if ("task".equals(s)) {
                            final Object o3 = null;
                            final Quest quest = new Quest();
                            quest.setInt("id", (int)vector.elementAt(3));
                            quest.setString("name", (String)vector.elementAt(4));
                            final String s2 = (String)vector.elementAt(5);
                            quest.setString("state", s2);
                            quest.setEmpty(false);
                            dataNode.setValue("task", (Object)quest);
                            dataNode.setValue("icon", "over".equals(s2) ? "ui_npcm_wh.cpng" : "ui_npcm_gt.cpng");
                        }
                        else if ("talk".equals(s)) {
                            final String s3 = (String)vector.elementAt(3);
                            npc3.talkScript = new ScriptRunner(npc3.getName(), s3, npc3);
                            npc3.talkScript.setHost(npc3);
                        }
                        else if ("cscpt".equals(s)) {
                            final String s4 = (String)vector.elementAt(3);
                            final ScriptRunner scriptRunner = new ScriptRunner(npc3.getName(), s4, npc3);
                            scriptRunner.setHost(npc3);
                            dataNode.setValue("cscpt", scriptRunner);
                        }
                        final ActionWidget actionWidget = (LeafWidget)list.addItemByKey(dataNode);
                        actionWidget.numericId = intValue;
                        // The action carries the entry type, e.g. "slmenu(task,this.datapd)",
                        // while numericId keeps the entry id.
                        actionWidget.setActionName("slmenu(" + s + ",this.datapd)");
                    }
                    if (npc.menuPage != null) {
                        // Records this NPC in GameState.riskStub before showing its menu.
                        GameState.riskStub = npc;
                        MainMIDlet.show(npc.menuPage);
                    }
                }
            }
            catch (Exception ex) {
                ConsoleForm.logError("Entity.showNpcMenu", ex);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Always reports not busy, and onStepped below does nothing.
     */
    public boolean isBusy(final int n) {
        return false;
    }
    
    public void onStepped(final int n) {
    }
    
    public final Animation getCurrentAnim() {
        return this.sprite.getAnimation();
    }

    // 身上持续的状态效果数
    public final int getEffectCount() {
        return this.stateList2.size();
    }

    // 当前值/上限
    public final String getRatioText(final String key, final String maxKey) {
        return this.getInt2(key) + "/" + this.getInt2(maxKey);
    }
    
    /**
     * A non-null animation is installed after first clearing the slot. Null is set directly.
     */
    public final void setAnim(final Animation animation) {
        if (animation != null) {
            this.sprite.setAnimation(null);
        }
        this.sprite.setAnimation(animation);
    }
    
    public final int getSpriteX() {
        return this.sprite.getX();
    }
    
    public final int getSpriteY() {
        return this.sprite.getY();
    }
    
    /**
     * Clears the per-round counters and history. stat1, stat9 to stat14, lastId and the state
     * lists survive here and are cleared only by resetAll.
     */
    public final void resetState() {
        this.frame = -1;
        this.frameCount = 0;
        this.stat2 = 0;
        this.stat3 = 0;
        this.stat4 = 0;
        this.stat5 = 0;
        this.history = null;
        this.stat6 = 0;
        this.stat7 = 0;
        this.stat8 = 0;
        this.stat15 = 0;
    }
    
    public final void resetAll() {
        this.resetState();
        this.stat1 = 0;
        this.stat9 = 0;
        this.stat10 = 0;
        this.stat11 = 0;
        this.lastId = -1;
        this.stat12 = 0;
        this.stat13 = 0;
        this.stat14 = 0;
        this.stateList1.removeAllElements();
        this.stateList2.removeAllElements();
        this.stateList3.removeAllElements();
        this.stateList4.removeAllElements();
    }
    
    /**
     * Copies into an array one slot longer on every call: [5,7] plus 9 gives [5,7,9]. Each call
     * therefore costs time proportional to the current length.
     */
    public final void addHistory(final int n) {
        int[] history;
        if (this.history == null) {
            history = new int[] { n };
        }
        else {
            history = new int[this.history.length + 1];
            System.arraycopy(this.history, 0, history, 0, this.history.length);
            history[history.length - 1] = n;
        }
        this.history = history;
    }
    
    /**
     * Replaces the whole queue with this one message and drops any number or effect animation in
     * progress. messageActive is cleared, so nothing draws until setActive(true).
     */
    public final void setMessage(final String[] array) {
        if (this.messageQueue == null) {
            this.messageQueue = new Vector();
        }
        this.messageActive = false;
        this.negativeNumberAnim = null;
        this.positiveNumberAnim = null;
        this.effectAnim = null;
        this.currentMessage = null;
        this.messageQueue.removeAllElements();
        this.messageQueue.addElement(array);
    }
    
    /**
     * Leaves currentMessage and messageActive as they were, and always returns true.
     */
    public final boolean clearMessages() {
        if (this.messageQueue != null) {
            this.messageQueue.removeAllElements();
        }
        this.negativeNumberAnim = null;
        this.positiveNumberAnim = null;
        this.effectAnim = null;
        return true;
    }
    
    /**
     * Null or "" leaves the previous bubble animation in place.
     */
    public final void setBubbleAnim(final String name) {
        if (name != null && !"".equals(name)) {
            Animation animation = null;
            final Resource model = (Animation)ResourceCache.instance.getModel(name);
            this.bubbleAnim = (Animation)model.copy(animation, false);
        }
    }
    
    /**
     * Advances each existing animation by one frame, only while a message is active.
     */
    public final void updateAnims() {
        if (!this.messageActive) {
            return;
        }
        if (this.bubbleAnim != null) {
            this.bubbleAnim.nextFrame();
        }
        if (this.positiveNumberAnim != null) {
            this.positiveNumberAnim.nextFrame();
        }
        if (this.negativeNumberAnim != null) {
            this.negativeNumberAnim.nextFrame();
        }
        if (this.effectAnim != null) {
            this.effectAnim.nextFrame();
        }
        if (this.hpIconAnim != null) {
            this.hpIconAnim.nextFrame();
        }
    }
    
    public final void setActive(final boolean messageActive) {
        this.messageActive = messageActive;
    }
    
    /**
     * A second put under the same key replaces the earlier animation.
     */
    public final void putOverlay(final String key, final Animation animation) {
        if (this.overlays == null) {
            this.overlays = new IntMap();
        }
        this.overlays.put(key, animation);
    }
    
    public final void removeOverlay(final String key) {
        if (this.overlays == null) {
            this.overlays = new IntMap();
        }
        this.overlays.remove(key);
    }
    
    /**
     * Each overlay is painted at the sprite position, then advanced. One that reports done is
     * removed in the same pass.
     */
    public final void drawOverlays(final Graphics graphics) {
        if (this.overlays == null) {
            return;
        }
        final Enumeration keys = this.overlays.keys();
        while (keys.hasMoreElements()) {
            final String s = (String)keys.nextElement();
            final Animation animation;
            (animation = (Animation)this.overlays.get(s)).paintAt(graphics, this.sprite.getX(), this.sprite.getY());
            animation.nextFrame();
            if (animation.isDone()) {
                this.overlays.remove(s);
            }
        }
    }
    
    /**
     * An empty or null text hides the bubble. A facing below 9 uses "btalkr" shifted 80 px left of
     * posX; any other facing uses "btalkl" at posX. With posX 100 and facing 4 the bubble starts
     * at x 20, and y is posY plus the sprite's top offset minus 35. The size is fixed at 120 by
     * 80, and the timer restarts.
     */
    public final void showTalkBubble(final String text) {
        if (text == null || text.equals("")) {
            this.talkBubble = null;
            return;
        }
        (this.talkBubble = (ActionWidget)UiManager.getNamedWidget((this.facing < 9) ? "btalkr" : "btalkl").copyInto((Widget)null)).setSize(120, 80);
        final Widget talkBubble = this.talkBubble;
        final int n = (this.facing < 9) ? (this.posX - 80) : this.posX;
        final int posY = this.posY;
        final Npc npc = this;
        talkBubble.setPosition(n, posY + this.sprite.getTopY() - 35);
        final FlowLayout label;
        (label = (FlowLayout)this.talkBubble.findByName("txt")).setText(text);
        label.computeLayout(this.talkBubble);
        this.talkTimer = 0;
    }
    
    /**
     * Paints on the first 10 calls after showTalkBubble; the 11th call clears the bubble.
     */
    public final void drawTalkBubble(final Graphics graphics) {
        if (this.talkBubble == null) {
            return;
        }
        if (this.talkTimer < 10) {
            this.talkBubble.paintIfVisible(graphics);
            ++this.talkTimer;
            return;
        }
        this.showTalkBubble("");
    }
    
    /**
     * Same placement rules as the talk bubble, but tracked by its own field and timer so both can
     * show at once.
     */
    public final void showShoutBubble(final String text) {
        if (text == null || "".equals(text)) {
            this.shoutBubble = null;
            return;
        }
        (this.shoutBubble = (ActionWidget)UiManager.getNamedWidget((this.facing < 9) ? "btalkr" : "btalkl").copyInto((Widget)null)).setSize(120, 80);
        final Widget shoutBubble = this.shoutBubble;
        final int n = (this.facing < 9) ? (this.posX - 80) : this.posX;
        final int posY = this.posY;
        final Npc npc = this;
        shoutBubble.setPosition(n, posY + this.sprite.getTopY() - 35);
        final FlowLayout label;
        (label = (FlowLayout)this.shoutBubble.findByName("txt")).setText(text);
        label.computeLayout(this.shoutBubble);
        this.shoutTimer = 0;
    }
    
    /**
     * Paints on the first 15 calls; the 16th call clears the shout bubble.
     */
    public final void drawShoutBubble(final Graphics graphics) {
        if (this.shoutBubble == null) {
            return;
        }
        if (this.shoutTimer < 15) {
            this.shoutBubble.paintIfVisible(graphics);
            ++this.shoutTimer;
            return;
        }
        this.showShoutBubble("");
    }
    
    /**
     * Shows the head of the queue. Kind "hp" with value 0 plays an icon, a positive value plays
     * the "ba_gj1" digits, a negative value plays the "ba_gj2" digits of its absolute value, and
     * any other kind plays "ba_eff" with the raw text. ["hp","-35","0"] shows 35. When the
     * animation ends, the message is dequeued and messageActive is cleared.
     */
    public final void drawStatusEffects(final Graphics graphics) {
        if (!this.messageActive) {
            return;
        }
        if (this.bubbleAnim != null && !this.bubbleAnim.isDone()) {
            this.bubbleAnim.paintAt(graphics, this.posX, this.posY);
        }
        if (this.messageQueue == null) {
            return;
        }
        if (this.messageQueue.size() <= 0) {
            return;
        }
        final String[] currentMessage = (String[])this.messageQueue.elementAt(0);
        // A newly queued message is only latched on the first call and drawn from the next one
        if (this.currentMessage != currentMessage) {
            this.currentMessage = currentMessage;
            return;
        }
        boolean b = false;
        // Slot 2 must parse as an integer; the value 1 draws the battle background just above the
        // sprite.
        if (Integer.parseInt(this.currentMessage[2]) == 1) {
            GraphicsUtil.drawImage(graphics, BattleScene.battleBackground, 0, this.sprite.getX(), this.sprite.getY() + this.sprite.getTopY() - 20, 3);
        }
        final int int1 = Integer.parseInt(this.currentMessage[1]);
        if ("hp".equals(this.currentMessage[0])) {
            if (int1 == 0) {
                if (this.hpIconAnim == null) {
                    final Resource model = (Animation)ResourceCache.instance.getModel("ba_wmz.anmt");
                    this.hpIconAnim = (Animation)model.copy(null, false);
                    this.hpIconAnim.posX = this.posX;
                    this.hpIconAnim.posY = this.posY + this.sprite.getTopY() - 20;
                }
                if (this.hpIconAnim.isDone()) {
                    this.hpIconAnim = null;
                    b = true;
                }
                else {
                    this.hpIconAnim.paint(graphics);
                }
            }
            else if (int1 > 0) {
                // Built once per message; later frames reuse it until it reports done.
                final String s2 = int1 + "";
                if (this.positiveNumberAnim == null) {
                    final Animation animation4 = (Animation)ResourceCache.instance.getModel("ba_gj1.anmt");
                    animation4.setLabel("1234567890", 7);
                    (this.positiveNumberAnim = (Animation)animation4.copy(null, true)).setOffset(this.posX, this.posY + this.sprite.getTopY());
                    this.positiveNumberAnim.setInputText(s2);
                }
                if (this.positiveNumberAnim.isDone()) {
                    this.positiveNumberAnim = null;
                    b = true;
                }
                else {
                    this.positiveNumberAnim.paint(graphics);
                }
            }
            else {
                final String s3 = Math.abs(int1) + "";
                if (this.negativeNumberAnim == null) {
                    final Animation animation6 = (Animation)ResourceCache.instance.getModel("ba_gj2.anmt");
                    animation6.setLabel("1234567890", 7);
                    (this.negativeNumberAnim = (Animation)animation6.copy(null, true)).setOffset(this.sprite.getX(), this.sprite.getY() + this.sprite.getTopY());
                    this.negativeNumberAnim.setInputText(s3);
                }
                if (this.negativeNumberAnim.isDone()) {
                    this.negativeNumberAnim = null;
                    b = true;
                }
                else {
                    this.negativeNumberAnim.paint(graphics);
                }
            }
        }
        else {
            final String s = this.currentMessage[1];
            if (this.effectAnim == null) {
                final Animation animation2 = (Animation)ResourceCache.instance.getModel("ba_eff.anmt");
                // This label set also includes '+' and '-', so effect text may carry a sign, which
                // the hp digit sets above do not include.
                animation2.setLabel("1234567890+-", 7);
                (this.effectAnim = (Animation)animation2.copy(null, true)).setOffset(this.posX, this.posY + this.sprite.getTopY());
                this.effectAnim.setInputText(s);
            }
            if (this.effectAnim.isDone()) {
                this.effectAnim = null;
                b = true;
            }
            else {
                this.effectAnim.paint(graphics);
            }
        }
        if (b) {
            this.messageQueue.removeElementAt(0);
            this.messageActive = false;
        }
    }
    
    /**
     * Lifts the name by the absolute animation height. "mnst" characters sit 15 px above that and
     * all others 25 px. The three pet kinds share one colour pair, and everything else uses
     * another.
     */
    public final void drawName(final Graphics graphics, final int n, final int n2) {
        final int abs = Math.abs(this.sprite.getAnimation().state.height);
        final Npc npc = this;
        if (npc.isNamed("mnst")) {
            GraphicsUtil.drawText(graphics, this.getName(), n, n2 - abs - 15, 17, 1245184, 1496831, 40);
            return;
        }
        int n3 = n2 - abs - 25;
        final Npc npc2 = this;
        if (!npc2.isNamed("pet") && !npc.isNamed("spet") && !npc.isNamed("bpet")) {
            GraphicsUtil.drawText(graphics, this.getName(), n, n3, 17, 70710, 16645882, 40);
            return;
        }
        GraphicsUtil.drawText(graphics, this.getName(), n, n3, 17, 3830020, 14089314, 40);
    }
    
    /**
     * Draws a 30 by 7 frame centred on n, with a 28 by 5 inner bar. The fill is full when hp is at
     * least maxHp, 1 px when hp is at most 0, and otherwise hp*28/maxHp raised to at least 2. hp
     * 200 of 400 fills 14; hp 10 of 400 computes 0 and is raised to 2. The original colour is
     * restored at the end.
     */
    public final void drawHpBar(final Graphics graphics, final int n, final int n2) {
        final int n3 = n2 - Math.abs(this.sprite.getAnimation().state.height) - 5;
        final int hp = this.getHp();
        final int maxHp = this.getMaxHp();
        final Graphics graphics2 = graphics;
        final Graphics graphics3 = graphics2;
        final int color = graphics3.getColor();
        graphics2.setColor(12566193);
        final int n4 = n - 15;
        graphics2.fillRect(n4, n3, 30, 7);
        graphics3.setColor(15073297);
        graphics3.fillRect(n4 + 1, n3 + 1, 28, 5);
        int n6 = (hp >= maxHp) ? 28 : (hp * 28 / maxHp);
        if (hp <= 0) {
            n6 = 1;
        }
        else if (n6 <= 2) {
            n6 = 2;
        }
        graphics3.setColor(16765737);
        graphics3.fillRect(n4 + 1, n3 + 1, n6, 5);
        graphics3.setColor(4063534);
        graphics3.drawRect(n4 + 1, n3 + 1, 27, 4);
        graphics3.setColor(color);
    }
    
    /**
     * After storing the value, maxhp and hp raise "cbhp", and maxmp and mp raise "cbmp"; any other
     * key raises nothing.
     */
    public void setInt(final String s, final int n) {
        super.setInt(s, n);
        if (!"maxhp".equals(s)) {
            if (!"hp".equals(s)) {
                if (!"maxmp".equals(s)) {
                    if (!"mp".equals(s)) {
                        return;
                    }
                }
                this.notifyChange("cbmp");
                return;
            }
        }
        this.notifyChange("cbhp");
    }
    
    /**
     * exp and mxexp raise "cbexp"; any other key only stores the value.
     */
    public final void setLong(final String s, final long n) {
        super.setLong(s, n);
        if (!"mxexp".equals(s)) {
            if (!"exp".equals(s)) {
                return;
            }
        }
        this.notifyChange("cbexp");
    }
    
    /**
     * The combined keys are built on demand from their pair. "cbhuol" is served here, though no
     * setter in this class raises it.
     */
    public Object lookupFallback(final String s) {
        if ("cbhp".equals(s)) {
            return this.getDescriptorAttr("hp", "maxhp");
        }
        if ("cbmp".equals(s)) {
            return this.getDescriptorAttr("mp", "maxmp");
        }
        if ("cbexp".equals(s)) {
            return this.getDescriptorAttr("exp", "mxexp");
        }
        if ("cbhuol".equals(s)) {
            return this.getDescriptorAttr("huol", "huolm");
        }
        return super.lookupFallback(s);
    }
    
    /**
     * Looks up both keys through the parent's lookup, so combined keys cannot nest. The values are
     * joined with a separator character, e.g. hp 50 and maxhp 120 give "50", the separator, then
     * "120". Returns null if either value is missing.
     */
    public final Object getDescriptorAttr(final String key, final String key2) {
        final Object lookupFallback = super.lookupFallback(key);
        final Object lookupFallback2 = super.lookupFallback(key2);
        if (lookupFallback != null && lookupFallback2 != null) {
            return lookupFallback + "\uff0f" + lookupFallback2;
        }
        return null;
    }
    
    public final boolean tryHandleDefault(final Packet packet) {
        return false;
    }
    
    public boolean tryHandle(final Packet packet) {
        return false;
    }
    
    /**
     * A null target gets a new Npc. Only the fields listed are copied. history and the four state
     * lists are assigned by reference, so both objects share the same array and Vectors, and
     * changes through one show in the other.
     */
    public Npc copyInto(final Npc npc) {
        Npc npc2 = npc;
        if (npc == null) {
            npc2 = new Npc();
        }
        super.copy(npc2);
        npc2.facing = this.facing;
        npc2.frame = this.frame;
        npc2.frameCount = this.frameCount;
        npc2.history = this.history;
        npc2.stat1 = this.stat1;
        npc2.stat2 = this.stat2;
        npc2.stat4 = this.stat4;
        npc2.stateList1 = this.stateList1;
        npc2.stateList2 = this.stateList2;
        npc2.stateList3 = this.stateList3;
        npc2.stateList4 = this.stateList4;
        return npc2;
    }
    
    /**
     * stateList4 is left untouched here, unlike resetAll.
     */
    public final void clearLists() {
        this.stateList1.removeAllElements();
        this.stateList2.removeAllElements();
        this.stateList3.removeAllElements();
    }
    
    public void onLoad() {
    }
    
    public final int getGrade3() {
        return this.getInt2("grade");
    }
    
    /**
     * Negative values are reported as 0.
     */
    public final int getXiuwei() {
        if (this.getInt2("xiuw") < 0) {
            return 0;
        }
        return this.getInt2("xiuw");
    }
    
    /**
     * Interactable unless the byte "idis" equals exactly 1.
     */
    public final boolean isInteractable() {
        return this.getByte("idis") != 1;
    }
    
    static {
        // Runs once when the class loads, so every Npc shares this image and the connection held
        // by MainMIDlet at that moment.
        shadowImage = ResourceCache.instance.getModel("shdw.cpng").getImage();
        Npc.game = MainMIDlet.connection;
    }
}
