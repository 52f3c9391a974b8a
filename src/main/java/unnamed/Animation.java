/*
 * Loads and plays frame animations. readBody fills a shared Data with part names, frames of placed
 * parts and per-action direction sequences, while each Animation copy keeps its own action,
 * direction, step and loop counters. nextFrame advances the step and counts finished passes, which
 * isDone compares with loopCount. paintAt draws each part of the current step's frame relative to
 * the origin, mirroring when the direction borrows another direction's sequence. updateState
 * recomputes the mirror-adjusted origin and size whenever the action or direction changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画 (.anmt)。文件体: short 原点 x, short 原点 y, short 宽, short 高 (原点到左边/上边的距离);
 * ubyte 部件数, 每个 UTF 部件名 (图片 <部件名>.cpng);
 * ubyte 帧数, 每帧 ubyte 块数, 每块 ubyte 部件号, short x, short y (相对原点);
 * ubyte 动作数, 每个动作 ubyte 方向数, 每个方向 ubyte 步数, 每步 ubyte 帧号。
 * 方向 d 没有自己的序列时, 用方向 d-2 的序列左右翻转 (如 2 是 0 的翻转)。
 */
public final class Animation extends Resource {
    /** 各副本共用的定义 */
    public Data data;
    /** 本副本当前的范围 */
    public State state;
    /** 当前动作 */
    public int actionId;
    /**
     * Set through setUnitWidth; it indexes the current action's direction sequences.
     */
    private int direction;
    private int step;
    /**
     * Counts finished passes through the sequence; reset on an action change and in setLoopCount.
     */
    private int loops;
    private int loopCount;
    /** 各部件的图片 */
    private ImageAsset[] images;
    /** 画的位置 */
    public int posX;
    public int posY;
    /**
     * Used only for text animations: once text is set, each frame block draws the string instead
     * of its own part.
     */
    private String label;
    private int spacing;
    private String text;

    public static final class Data {
        public String[] partNames = new String[0];
        public short[][][] frames = new short[0][][];
        public byte[][][] actions = new byte[0][][];
        public int originX;
        public int originY;
        public int width;
        public int height;
    }

    public static final class State {
        public int originX;
        public int originY;
        public int width;
        public int height;
    }

    /**
     * Used by create and copyTo, which fill data and state themselves.
     */
    private Animation() {
    }

    public Animation(DataInputStream in, boolean framed) {
        super(in, framed);
    }

    /** 地图文件里的动画, 没有类型标记 */
    public Animation(DataInputStream in) {
        super(in, false);
    }

    /** 空动画, 等待服务器发来内容 */
    public static Animation create(String name) {
        Animation anim = new Animation();
        anim.name = name;
        anim.data = new Data();
        anim.state = new State();
        // With loopCount 1, isDone turns true after one full pass.
        anim.loopCount = 1;
        return anim;
    }

    public final int getTypeId() {
        return 0x414E4D54;
    }

    public final int getVersionId() {
        return 0x41454E44;
    }

    protected final void readBody(DataInputStream in) throws IOException {
        Data d = new Data();
        d.originX = in.readShort();
        d.originY = in.readShort();
        d.width = in.readShort();
        d.height = in.readShort();
        d.partNames = new String[in.readUnsignedByte()];
        for (int i = 0; i < d.partNames.length; i++) {
            d.partNames[i] = in.readUTF();
        }
        d.frames = new short[in.readUnsignedByte()][][];
        for (int i = 0; i < d.frames.length; i++) {
            // Each block is {part index, x, y}; the part index is read unsigned, so it ranges from
            // 0 to 255.
            short[][] frame = d.frames[i] = new short[in.readUnsignedByte()][3];
            for (int j = 0; j < frame.length; j++) {
                frame[j][0] = (short) in.readUnsignedByte();
                frame[j][1] = in.readShort();
                frame[j][2] = in.readShort();
            }
        }
        d.actions = new byte[in.readUnsignedByte()][][];
        for (int i = 0; i < d.actions.length; i++) {
            d.actions[i] = new byte[in.readUnsignedByte()][];
            for (int j = 0; j < d.actions[i].length; j++) {
                // Sequence bytes are frame numbers, read back with & 0xFF in paintAt so values
                // above 127 still index correctly.
                d.actions[i][j] = new byte[in.readUnsignedByte()];
                in.readFully(d.actions[i][j]);
            }
        }
        // 在父类构造方法中读取, 所以这些字段不用初始化式
        data = d;
        images = null;
        state = new State();
        loopCount = 1;
        // Must run after data is set, because mirroring depends on the action table.
        updateState();
    }

    /** 当前方向用的序列在动作中的下标, 翻转的方向返回负数 -(下标+1) */
    private int sequenceIndex() {
        // For an action with 2 sequences: direction 1 returns 1, direction 2 returns -1 (mirror of
        // 0), direction 3 returns -2 (mirror of 1), and direction 5 matches neither rule and falls
        // back to 0 unmirrored.
        int n = data.actions[actionId].length;
        if (direction < n) {
            return direction;
        }
        if (direction >= 2 && direction - 2 < n) {
            return -(direction - 2) - 1;
        }
        return 0;
    }

    private byte[] sequence() {
        // An out-of-range action, or one with no sequences, yields null, and nextFrame and paintAt
        // then do nothing.
        if (actionId >= data.actions.length || data.actions[actionId].length == 0) {
            return null;
        }
        int i = sequenceIndex();
        return data.actions[actionId][i < 0 ? -i - 1 : i];
    }

    private boolean isMirrored() {
        return actionId < data.actions.length && data.actions[actionId].length > 0 && sequenceIndex() < 0;
    }

    private void updateState() {
        state.width = data.width;
        state.height = data.height;
        state.originY = data.originY;
        // Mirroring flips the origin across the width: with width 40, an originX of 10 becomes 30.
        state.originX = isMirrored() ? data.width - data.originX : data.originX;
    }

    public final void setAction(int action) {
        // Setting the same action again keeps the current step and loop count, so repeated calls
        // do not restart playback.
        if (action != actionId) {
            actionId = action;
            step = 0;
            loops = 0;
        }
        updateState();
    }

    /** 设置方向 */
    public final void setUnitWidth(int direction) {
        this.direction = direction;
        updateState();
    }

    public final int getUnitWidth() {
        return direction;
    }

    public final int getDirection() {
        return direction;
    }

    public final int getSpan() {
        return state.width;
    }

    public final int getSize() {
        return state.height;
    }

    public final void setChildren(ImageAsset[] images) {
        this.images = images;
    }

    /** 没有 setChildren 时按部件名取图片 */
    private void loadImages() {
        if (images == null) {
            images = new ImageAsset[data.partNames.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = (ImageAsset) ResourceCache.instance.getModel(data.partNames[i] + ".cpng");
            }
        }
    }

    /** 部件图片设为半透明 (alpha 0~255), copy 为真时先换成图片的副本, 不影响其它副本 */
    public final void setFramesParam(int alpha, boolean copy) {
        loadImages();
        // Without copy, the shared array and images are changed in place, and every copy sharing
        // them through copyTo sees the new alpha.
        ImageAsset[] parts = copy ? new ImageAsset[images.length] : images;
        for (int i = 0; i < images.length; i++) {
            parts[i] = images[i];
            if (images[i] != null && images[i].getImage() != null) {
                if (copy) {
                    parts[i] = (ImageAsset) images[i].copy(null, true);
                }
                parts[i].setAlpha(alpha);
            }
        }
        images = parts;
    }

    /** 播放几遍后 isDone 为真 */
    public final void setLoopCount(int count) {
        loopCount = count;
        loops = 0;
    }

    public final void nextFrame() {
        byte[] seq = sequence();
        if (seq == null || seq.length == 0) {
            return;
        }
        // A 3-step sequence goes 0, 1, 2, then wraps to 0 and increments loops.
        if (++step >= seq.length) {
            step = 0;
            loops++;
        }
    }

    public final void update() {
        nextFrame();
    }

    public final boolean isDone() {
        return loops >= loopCount;
    }

    public final boolean isFinished() {
        return loops >= loopCount;
    }

    /** 把当前帧画在原点 (x, y) 处 */
    public final void paintAt(Graphics g, int x, int y) {
        byte[] seq = sequence();
        if (seq == null || seq.length == 0) {
            return;
        }
        loadImages();
        boolean mirrored = isMirrored();
        // The modulo guards against a step left over from a longer sequence, because setUnitWidth
        // changes the direction without resetting step.
        short[][] frame = data.frames[seq[step % seq.length] & 0xFF];
        for (int i = 0; i < frame.length; i++) {
            if (text == null) {
                drawPart(g, frame[i][0], x, y, frame[i][1], frame[i][2], mirrored);
                continue;
            }
            // 文字动画: 每块处画一串字, 字 c 的图片是部件 label.indexOf(c)
            for (int k = 0; k < text.length(); k++) {
                // Characters missing from label give index -1, which drawPart skips. Characters
                // are placed spacing pixels apart from the block position and are never mirrored.
                drawPart(g, label.indexOf(text.charAt(k)), x, y, frame[i][1] + k * spacing, frame[i][2], false);
            }
        }
    }

    private void drawPart(Graphics g, int part, int x, int y, int dx, int dy, boolean mirrored) {
        Image img = part < 0 || part >= images.length || images[part] == null ? null : images[part].getImage();
        if (img == null) {
            return;
        }
        if (mirrored) {
            // The offset is negated and the image width subtracted, so the mirrored part's right
            // edge sits at x - dx.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR,
                    x - dx - img.getWidth(), y + dy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(img, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        paintAt(g, x, y);
    }

    /** 画在 setOffset 设的位置 */
    public final void paint(Graphics g) {
        paintAt(g, posX, posY);
    }

    public final void setOffset(int x, int y) {
        posX = x;
        posY = y;
    }

    /** 文字动画用的字符表 (第 i 个字符是第 i 个部件) 和字距 */
    public final void setLabel(String chars, int spacing) {
        label = chars;
        this.spacing = spacing;
    }

    /** 文字动画要显示的文字 */
    public final void setInputText(String text) {
        this.text = text;
    }

    /** 副本共用定义和图片, 有自己的播放状态 */
    public final Resource copyTo(Resource target, boolean deep) {
        // Shares data and images but gets a fresh State. step and loops are not copied, so a copy
        // made with a null target starts at step 0 with no loops counted.
        Animation anim = target == null ? new Animation() : (Animation) target;
        super.copyTo(anim, deep);
        anim.data = data;
        anim.images = images;
        anim.actionId = actionId;
        anim.direction = direction;
        anim.loopCount = loopCount;
        anim.label = label;
        anim.spacing = spacing;
        anim.state = new State();
        anim.updateState();
        return anim;
    }
}
