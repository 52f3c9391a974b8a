/*
 * Represents a quest record. lookupFallback renders "desc" as tagged rich text built from the
 * dsts, tkpt, fpos, awds and awdc child lists. getDialog sends a request carrying the quest id and
 * state, with this object as the packet's interceptor. The 2056 reply handled by tryHandle
 * installs or clears the ScriptRunner. updateFnum writes progress counts back into the dsts
 * entries.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

public final class Quest extends GameObject implements CommandListener2, PacketHandler, ModuleNames {

    /**
     * Null until a 2056 reply names a module; replaced or cleared by each later reply.
     */
    public ScriptRunner scriptRunner;

    /**
     * Read once when the class initializes, so a connection assigned to MainMIDlet afterwards is
     * not picked up.
     */
    private static Connection2 menuHost = MainMIDlet.connection;

    @Override
	public final boolean tryHandleDefault(Packet packet){
        return false;
    }

    @Override
	public final boolean tryHandle(Packet packet) {
		switch (packet.getCommand()) {
		case 2056:
			String module = packet.readString();
			// A null module detaches the previous runner from its host before dropping it;
			// otherwise a new runner is created for this quest and bound to GameState.riskStub.
			if (module == null) {
				if (scriptRunner != null) {
					scriptRunner.setHost(null);
				}
				scriptRunner = null;
			} else {
				scriptRunner = new ScriptRunner(getName(), module, this);
				scriptRunner.setHost(GameState.riskStub);
			}
			hideDialog();
			return true;
		}
		return false;
	}

    /**
     * Sections are built in a fixed order: targets, description, hand-in places, rewards, optional
     * rewards, then the beacon link when beac is nonzero.
     */
    public final Object lookupFallback(String key) {
        if ("desc".equals(key)) {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append(getName()).append("<br/>");
            stringbuffer.append("[任务目标]:");
            ItemList itemlist = getDstsList();
            ItemList itemlist1 = getTkptList();
            ListNode listnode = itemlist.first();
            do {
                if (listnode == null)
                    break;
                GameObject gameobject = (GameObject) listnode;
                // Linear search of tkpt for an entry with the same name. listnode1 stays null when
                // none matches, which selects the plain-text branch below.
                ListNode listnode1 = itemlist1.first();
                do {
                    if (listnode1 == null)
                        break;
                    GameObject gameobject1 = (GameObject) listnode1;
                    if (gameobject.getName().equals(gameobject1.getName()))
                        break;
                    listnode1 = listnode1.next();
                } while (true);
                // Progress text is the name, fnum, "/" and num; e.g. name Wolf, fnum 3 and num 10
                // give "Wolf3/10". When a match exists it is wrapped in a green link to
                // findw(cmpid,cmpx,cmpy).
                String s2 = new StringBuffer().append(gameobject.getName()).append(gameobject.getString2("fnum")).append(
                    "/").append(gameobject.getString2("num")).toString();
                if (listnode1 != null) {
                    GameObject gameobject2 = (GameObject) listnode1;
                    String s3 = new StringBuffer().append("findw(").append(gameobject2.getInt2("cmpid")).append(",")
                        .append(gameobject2.getInt2("cmpx")).append(",").append(gameobject2.getInt2("cmpy")).toString();
                    s2 = StringUtil.formatTag(s2, "a", new String[]{
                        "href", s3, "ct", "cgreen"
                    });
                    stringbuffer.append(s2);
                }
                else {
                    stringbuffer.append(gameobject.getName()).append(gameobject.getString2("fnum")).append("/").append(
                        gameobject.getString2("num"));
                }
                // A full-width space separates target entries.
                stringbuffer.append("　");
                listnode = listnode.next();
            } while (true);
            stringbuffer.append("<br/>");
            stringbuffer.append("[描述]:").append(getString2("desc")).append("<br/>");
            stringbuffer.append("<br/>");
            stringbuffer.append("[交任务]:");
            ItemList itemlist2 = getFposList();
            // Both the map name and the NPC name link to the same findw(mapid,npcx,npcy) target,
            // in different colors.
            for (ListNode listnode2 = itemlist2.first(); listnode2 != null; listnode2 = listnode2.next()) {
                GameObject gameobject3 = (GameObject) listnode2;
                int i1 = gameobject3.getInt2("mapid");
                String s4 = gameobject3.getString2("mname");
                int l = gameobject3.getInt2("npcid");
                String s5 = gameobject3.getString2("nname");
                int i2 = gameobject3.getInt2("npcx");
                int k2 = gameobject3.getInt2("npcy");
                String s6 = new StringBuffer().append("findw(").append(i1).append(",").append(i2).append(",").append(k2)
                    .toString();
                s4 = StringUtil.formatTag(s4, "a", new String[]{
                    "href", s6, "ct", "cblue"
                });
                s5 = StringUtil.formatTag(s5, "a", new String[]{
                    "href", s6, "ct", "cgreen"
                });
                stringbuffer.append(s4).append("的").append(s5);
            }

            stringbuffer.append("<br/>");
            stringbuffer.append("[奖励]:");
            ItemList itemlist3 = ((RecordGroupLoader) getChild("awds")).getList();
            // The flag puts "、" only between entries, so three rewards print "Ax1、Bx2、Cx3" with no
            // leading separator.
            boolean flag = false;
            for (ListNode listnode3 = itemlist3.first(); listnode3 != null; listnode3 = listnode3.next()) {
                GameObject gameobject4 = (GameObject) listnode3;
                if (!flag) {
                    flag = true;
                }
                else {
                    stringbuffer.append("、");
                }
                stringbuffer.append(gameobject4.getName()).append("x").append(gameobject4.getInt2("num"));
            }

            stringbuffer.append("<br/>");
            ItemList itemlist4 = getAwdcList();
            // The heading appears only when optional rewards exist, though the line break before
            // it is always written.
            if (itemlist4.count() > 0)
                stringbuffer.append("[可选奖励]：");
            boolean flag2 = false;
            for (ListNode listnode4 = itemlist4.first(); listnode4 != null; listnode4 = listnode4.next()) {
                GameObject gameobject5 = (GameObject) listnode4;
                if (!flag2)
                    flag2 = true;
                else
                    stringbuffer.append("、");
                stringbuffer.append(gameobject5.getName()).append("x").append(gameobject5.getInt2("num"));
            }

            // The link target is fbfly with this quest's id.
            byte byte0 = getByte("beac");
            if (byte0 != 0) {
                String s7 = new StringBuffer().append("fbfly(").append(getId()).append(")").toString();
                String s = StringUtil.formatTag("导标旗传送", "a", new String[]{
                    "href", s7, "ct", "rwdb"
                });
                stringbuffer.append(s).append("<br/>");
            }
            return stringbuffer.toString();
        }
        else {
            return super.lookupFallback(key);
        }
    }

    public final String getState() {
        return getString2("state");
    }

    /**
     * With no runner, sends a request carrying the id and state with this quest as interceptor. It
     * returns the runner held now, which is null until a 2056 reply has set it.
     */
    public final ScriptRunner getDialog() {
        if (scriptRunner == null) {
            Packet packet = menuHost.createPacket((byte) 8, (byte) 8).writeInt(getId()).writeString(getString2("state"));
            packet.interceptor = this;
            packet.send();
        }
        return scriptRunner;
    }

    /**
     * Calling this may itself trigger the dialog request through getDialog; it acts only when a
     * runner exists.
     */
    public final void hideDialog() {
        ScriptRunner scriptrunner = getDialog();
        if (scriptrunner != null) {
            scriptrunner.start(false);
        }
    }

    /**
     * Each list getter re-reads the named child on every call.
     */
    public final ItemList getJposList() {
        return ((RecordGroupLoader) getChild("jpos")).getList();
    }

    public final ItemList getFposList() {
        return ((RecordGroupLoader) getChild("fpos")).getList();
    }

    private ItemList getTkptList() {
        return ((RecordGroupLoader) getChild("tkpt")).getList();
    }

    public final ItemList getDstsList() {
        return ((RecordGroupLoader) getChild("dsts")).getList();
    }

    public final ItemList getAwdcList() {
        return ((RecordGroupLoader) getChild("awdc")).getList();
    }

    public final GameObject copy(GameObject gameobject) {
        if (gameobject == null)
            gameobject = new Quest();
        return super.copy(gameobject);
    }

    /**
     * Sets fnum on the first dsts entry whose type equals name and whose id matches; later matches
     * are untouched. A null name does nothing.
     */
    public final void updateFnum(String name, int id, int fum) {
        if (name == null)
            return;
        ItemList itemlist = getDstsList();
        ListNode listnode = itemlist.first();
        do {
            if (listnode == null)
                break;
            GameObject gameobject = (GameObject) listnode;
            if (name.equals(gameobject.getType()) && id == gameobject.getInt2("id")) {
                gameobject.setInt("fnum", fum);
                break;
            }
            listnode = listnode.next();
        } while (true);
    }



}
