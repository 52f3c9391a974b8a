package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatPanel extends GameObject {

	private static String[] CHANNEL_NAMES = { "chall", "map", "world", "factn", "group", "prvte", "systm" };
	public static ChatPanel instance = new ChatPanel();

	public String chatTag = "map";
	public String listTag = "world";

	public LogList chatLog = null;
	private LogList castQueue = null;
	private LogList taskQueue = null;
	private LogList topQueue = null;
	private LogList mapQueue = null;

	private FlowLayout castBox;
	private FlowLayout taskBox;
	private FlowLayout mapBox;

	private LogList[] channels;
	public static int worldOpen;
	public static int mapOpen;
	public static int factionOpen;
	public static int groupOpen;
	public static int privateOpen;
	public static int systemOpen;

	private byte castPhase = 0;
	private byte taskPhase = 0;
	private byte topPhase = 0;
	private byte mapPhase = 0;

	private int scrollY;
	private int scrollX;

	private int castStep = 1;

	private int taskTimer = 0;
	private int taskStep = 1;
	
	private int topStep = 1;
	private long topTime = 0;
	private FlowLayout topBox;
	private int mapStep = 1;
	private int mapScrollX;

	public Vector recentMessages;

	public ChatPanel() {
		this.chatLog = new LogList();
		this.castQueue = new LogList();
		this.taskQueue = new LogList();
		this.topQueue = new LogList();
		this.mapQueue = new LogList();

		this.castBox = new FlowLayout();
		this.castBox.setMode((byte) 3);
		this.castBox.setTextColor(16777215);
		this.castBox.setBackColor(0);
		this.taskBox = new FlowLayout();
		this.taskBox.setMode((byte) 3);
		this.taskBox.setTextColor(16777215);
		this.taskBox.setBackColor(0);
		
		
		this.mapBox = new FlowLayout();
		this.mapBox.setMode((byte) 3);
		this.mapBox.setTextColor(16777215);
		this.mapBox.setBackColor(0);
		
		
		this.topBox = new FlowLayout();
		this.topBox.setMode((byte) 3);
		this.topBox.setTextColor(16777215);
		this.topBox.setBackColor(0);

		recentMessages = new Vector();

		this.channels = new LogList[CHANNEL_NAMES.length];
		for (int i = 0; i < this.channels.length; i++)
			this.channels[i] = new LogList(30);
	}

	public final Object lookupFallback(String key) {
		if ("chtag".equals(key))
			return XmlTextBank.getGlobalTitle(this.chatTag);
		if ("cltag".equals(key))
			return XmlTextBank.getGlobalTitle(this.listTag);
		return super.lookupFallback(key);
	}

	public static boolean checkLimit(int msgLength, int tagLength) {
		if (msgLength + tagLength > 40) {
			MainMIDlet.showMessage(UiManager.getString("chat_detect_msg"));
			return false;
		}
		return true;
	}

	public static final String loadDescriptor(String msg) {
		StringBuffer contentBuff = new StringBuffer();
		char[] array = msg.toCharArray();
		for (int i = 0; i < array.length; i++) {
			char ch = array[i];
			if (ch != '<' && ch != '>')
				contentBuff.append(ch);
		}
		return contentBuff.toString().trim();
	}

	public static String faceImage(String text) {
		int face = Integer.parseInt(text = text.substring(0x1)); //表情编号
		if (face < 0 || face > 22) {
			return null;
		} else {
			if (text == null) {
				return null;
			} else {
				String src = "face" + text + ".cpng";
				StringBuffer faceTag = new StringBuffer();
				faceTag.append(StringUtil.formatTag(null, "img", new String[] { "src", src }));
				return faceTag.toString();
			}
		}
	}

	public final String addCatLine(int messageId, String target, String cpTag, String cpId, String compactText) {
		String cpRaw = "[" + cpTag + "]";
		if (checkLimit(compactText.length(), cpRaw.length())) {
			String[] catLog = new String[3];
			catLog[0] = messageId + "";
			catLog[1] = cpTag;
			String cpLink = messageId + "";
			String cpType = "c" + cpId; //通过cpId 控制字体颜色
			cpTag = "[" + cpTag + "]";
			String cps = "cats(" + cpLink + "," + target + ")";
			String cpView = StringUtil.formatTag(cpTag, "a", new String[] { "href", cps, "ct", cpType });
			catLog[2] = cpView;
			chatLog.add(catLog);
			return cpRaw;
		} else {
			return "";
		}
	}

	public static String buildTagLabel(String chatTag) {
		StringBuffer labelBuffer = new StringBuffer();
		if ("cast".equals(chatTag))
			chatTag = "systm";
		labelBuffer.append(
				StringUtil.formatTag("[" + XmlTextBank.getGlobalTitle(chatTag) + "]", "sp", new String[] { "ct", chatTag + "c" }));
		return labelBuffer.toString();
	}

	/**
	 * 把消息文本中的用户名改颜色
	 */
	public static String formatSpeaker(String playerName, String playerRank) {
		if (playerName == null || playerName.equals("")) {
			return "";
		} else {
			StringBuffer message = new StringBuffer();
			String n = StringUtil.formatTag(playerName, "sp", new String[] { "ct", "orage" });
			if (playerRank.equals("prvte"))
				message.append(n).append("对您说:");
			else
				message.append(n).append(":");
			return message.toString();
		}
	}

	/**
	 * 把消息文本中的用户名改颜色
	 */
	public static String formatPrivateTo(String playerName) {
		if (playerName == null || playerName.equals("")) {
			return "";
		} else {
			StringBuffer message = new StringBuffer();
			String n = StringUtil.formatTag(playerName, "sp", new String[] { "ct", "orage" });
			message.append("您对").append(n).append("说:");
			return message.toString();
		}
	}

	public static void addMessage(String channel, String speakerTag, String rankTag, String text) {
		int i = channelIndex(channel);
		instance.channels[i].addElement(new String[] { speakerTag, rankTag, text });

	}

	public static int channelIndex(String channel) {
		if ("cast".equals(channel))
			channel = "systm";
		for (int i = 0; i < CHANNEL_NAMES.length; i++)
			if (CHANNEL_NAMES[i].equals(channel))
				return i;
		return 0;
	}

	public static Object[] takeMessages(int channel) {
		return instance.channels[channel].getItems();
	}

	public final void enqueue(String channel, String text, byte type) {
		if ("cast".equals(channel)) {
			this.mapQueue.add(text);
			this.mapPhase = 1;
		} else if ("ctask".equals(channel)) {
			this.taskQueue.add(text);
			this.taskPhase = 1;
		} else if ("top".equals(channel)) {
			this.topQueue.add(text);
			this.topPhase = 1;
		} else if (((ChatPanel.worldOpen == 0) && ("world".equals(channel))) || ((ChatPanel.mapOpen == 0) && ("map".equals(channel)))
				|| ((ChatPanel.factionOpen == 0) && ("factn".equals(channel))) || ((ChatPanel.groupOpen == 0) && ("group".equals(channel)))
				|| ((ChatPanel.privateOpen == 0) && ("prvte".equals(channel))) || ((ChatPanel.systemOpen == 0) && ("systm".equals(channel)))) {

			this.castQueue.add(text);
			this.castPhase = 1;
		}
	}

	public final void paintCast(Graphics g) {
		switch (this.castPhase) {
		case 0:
			return;
		case 1:
			int oldClipX;
			int oldClipY;
			int oldClipWidth;
			int oldClipHeight;
			switch (this.castStep) {
			case 2:
				if ((this.castBox == null) || (GameState.instance.rtmeButton == null))
					return;
				GraphicsUtil.drawTiled(g, 1056964608, GameState.instance.rtmeButton.left, GameState.instance.rtmeButton.top,
						GameState.instance.rtmeButton.width, GameState.instance.rtmeButton.height);
				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipWidth = g.getClipWidth();
				oldClipHeight = g.getClipHeight();
				g.setClip(GameState.instance.rtmeButton.left, GameState.instance.rtmeButton.top, GameState.instance.rtmeButton.width,
						GameState.instance.rtmeButton.height);
				int x = this.scrollX;
				int y = this.scrollY;

				g.translate(x, y);
				this.castBox.paintChildren(g);
				g.translate(-x, -y);
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				return;
			}
		}
	}

	public final void updateCast() {
		switch (this.castPhase) {
		case 0:
			return;
		case 1:
			if ((this.castQueue == null) || (GameState.instance.rtmeButton == null) || (this.castBox == null))
				return;
			if (this.castStep == 1) {

				int count = this.castQueue.size();
				if (count <= 0) {
					this.castPhase = 0;
					return;
				}

				StringBuffer message = new StringBuffer();
				Object[] messageBuffer = this.castQueue.getItems();
				int i = 0;
				while (i < messageBuffer.length) {
					this.castQueue.remove(messageBuffer[i]);
					message.append(messageBuffer[i].toString());
					i++;
				}
				String messageStr = message.toString();
				this.castBox.setText(messageStr);

				int h = GameState.instance.rtmeButton.height;
				this.scrollY = (GameState.instance.rtmeButton.top + h);
				this.scrollX = GameState.instance.rtmeButton.left;
				this.castBox.setBounds(GameState.instance.rtmeButton.left, this.scrollY, GameState.instance.rtmeButton.width, h);
				this.castBox.setMaxWidth(GameState.instance.rtmeButton.width);
				this.castStep = 2;
			} else if ((this.castStep == 2) && (this.castBox != null)) {

				this.scrollY -= 4;
			}
			if (this.scrollY + this.castBox.height < GameState.instance.rtmeButton.top) {
				this.castStep = 1;
				return;
			}
		}
	}

	public final void paintTask(Graphics g) {
		switch (this.taskPhase) {
		case 0:
			return;
		case 1:
			int oldClipX;
			int oldClipY;
			int oldClipWidth;
			int oldClipHeight;
			switch (this.taskStep) {
			case 2:
				if ((GameState.instance.listA == null) || (this.taskBox == null))
					return;
				GraphicsUtil.drawTiled(g, 1056964608, GameState.instance.listA.left, GameState.instance.listA.top,
						GameState.instance.listA.width, GameState.instance.listA.height);
				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipWidth = g.getClipWidth();
				oldClipHeight = g.getClipHeight();
				g.setClip(GameState.instance.listA.left, GameState.instance.listA.top, GameState.instance.listA.width,
						GameState.instance.listA.height);
				this.taskBox.paintIfVisible(g);
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				return;
			}
			return;
		}
	}

	public final void updateTask() {
		switch (this.taskPhase) {
		case 0:
			return;
		case 1:
			if (this.taskQueue == null)
				return;
			if (this.taskStep == 1) {

				int count = this.taskQueue.size();
				if (count <= 0) {
					this.taskTimer = 0;
					this.taskPhase = 0;
					return;
				}
				StringBuffer message = new StringBuffer();
				Object[] messageBuffer = this.taskQueue.getItems();
				for (int i = 0; i < messageBuffer.length; i++) {
					this.taskQueue.remove(messageBuffer[i]);
					message.append(messageBuffer[i].toString());
				}
				this.taskBox.setText(message.toString());
				this.taskBox.setBounds(GameState.instance.listA.left, GameState.instance.listA.top, GameState.instance.listA.width,
						GameState.instance.listA.height);
				this.taskBox.setMaxWidth(Integer.MAX_VALUE);
				this.taskTimer = 0;
				this.taskStep = 2;
			} else if (this.taskStep == 2) {
				this.taskTimer += 1;
			}
			if (this.taskTimer < 20)
				return;
			this.taskStep = 1;
			return;
		}
	}

	public final void paintTop(Graphics g) {
		switch (this.topPhase) {
		case 0:
			return;
		case 1:
			if (this.topStep != 2)
				return;
			if (GameState.instance.rtraButton == null)
				return;
			GraphicsUtil.drawTiled(g, 1056964608, GameState.instance.rtraButton.left, GameState.instance.rtraButton.top,
					GameState.instance.rtraButton.width, GameState.instance.rtraButton.height);
			this.topBox.paintIfVisible(g);
		}
	}
	
	public final void updateTop() {
		switch (this.topPhase) {
		case 0:
			return;
		case 1:
			if (this.topQueue == null)
				return;
			if (this.topStep == 1) {

				int count = this.topQueue.size();
				if (count <= 0) {
					this.topPhase = 0;
					return;
				} else {

					StringBuffer message = new StringBuffer();
					Object[] messageBuffer;
					String messageStr = (messageBuffer = this.topQueue.getItems())[0].toString();
					this.topQueue.remove(messageBuffer[0]);
					message.append(messageStr);

					this.topBox.setText(message.toString());
					this.topBox.setBounds(GameState.instance.rtraButton.left, GameState.instance.rtraButton.top,
							GameState.instance.rtraButton.width, GameState.instance.rtraButton.height);
					this.topBox.setMaxWidth(GameState.instance.rtraButton.width);
					this.topStep = 2;
					this.topTime = System.currentTimeMillis();
				}

			}

			if (System.currentTimeMillis() - this.topTime >= 600000) {
				this.topStep = 1;
				return;
			} else {
				if (this.topQueue != null) {
					int s = this.topQueue.size();
					if (s > 0)
						this.topStep = 1;
				}
			}
			break;
		}
	}

	public final void paintMap(Graphics g) {
		switch (this.mapPhase) {
		case 0:
			return;
		case 1:
			int oldClipX;
			int oldClipY;
			int oldClipWidth;
			int oldClipHeight;
			switch (this.mapStep) {
			case 2:
				if ((GameState.instance.rtsyButton == null) || (this.mapBox == null))
					return;
				GraphicsUtil.drawTiled(g, 1056964608, GameState.instance.rtsyButton.left, GameState.instance.rtsyButton.top,
						GameState.instance.rtsyButton.width, GameState.instance.rtsyButton.height);
				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipWidth = g.getClipWidth();
				oldClipHeight = g.getClipHeight();
				g.setClip(GameState.instance.rtsyButton.left, GameState.instance.rtsyButton.top, GameState.instance.rtsyButton.width,
						GameState.instance.rtsyButton.height);
				int x = this.mapScrollX;
				int y = 0;

				g.translate(x, y);
				this.mapBox.paintIfVisible(g);
				g.translate(-x, -y);
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				return;
			}
			return;
		}
	}

	public final void updateMap() {
		switch (this.mapPhase) {
		case 0:
			return;
		case 1:
			if (this.mapQueue == null)
				return;
			if (this.mapStep == 1) {

				int count = this.mapQueue.size();
				if (count <= 0) {
					this.mapPhase = 0;
					return;
				}
				StringBuffer message = new StringBuffer();
				Object[] messageBuffer = this.mapQueue.getItems();
				for (int i = 0; i < messageBuffer.length; i++) {
					this.mapQueue.remove(messageBuffer[i]);
					message.append(messageBuffer[i].toString());
				}
				this.mapBox.setText(message.toString());
				this.mapScrollX = (GameState.instance.rtsyButton.width + GameState.instance.rtsyButton.left);
				Font mapFont = Font.getFont(0, 0, 16);
				int maxWidth = mapFont.stringWidth(message.toString());
				this.mapBox.setBounds(0, GameState.instance.rtsyButton.top, maxWidth, GameState.instance.rtsyButton.height);
				this.mapBox.setMaxWidth(maxWidth);
				this.mapStep = 2;
			} else if ((this.mapStep == 2) && (this.mapBox != null)) {
				this.mapScrollX -= 5;
			}
			if (this.mapScrollX + this.mapBox.width < GameState.instance.rtsyButton.left) {
				this.mapStep = 1;
				return;
			}
		}
	}

	public final void addRecent(String messageText) {
		if ((messageText == null) || ("".equals(messageText)))
			return;
		int count = this.recentMessages.size() + 1;

		if (count > 5)
			this.recentMessages.removeElementAt(0);

		boolean contains = false;
		for (int i = 0; i < 5; i++) {
			if (this.recentMessages.size() == 0)
				break;
			if (i >= this.recentMessages.size())
				break;

			String message = (String) this.recentMessages.elementAt(i);
			if (message.equals(messageText)) {
				contains = true;
				break;
			}
		}
		if (contains)
			return;
		this.recentMessages.addElement(messageText);
	}

	public final GameObject copy(GameObject g) {
		if (g == null)
			g = new ChatPanel();
		return super.copy(g);
	}
}
