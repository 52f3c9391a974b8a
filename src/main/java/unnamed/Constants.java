/*
 * Shared UI constants: three byte-encoded property names and the small plain system font that
 * serves as the default.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// 界面共用常量
public final class Constants {
    // 登录状态串里上报的系统属性名 (osnm, jvhm, osus): os.name, java.home, user.name
    public static final byte[] encodedData5 = {111, 115, 46, 110, 97, 109, 101};
    public static final byte[] encodedData6 = {106, 97, 118, 97, 46, 104, 111, 109, 101};
    public static final byte[] encodedData7 = {117, 115, 101, 114, 46, 110, 97, 109, 101};
    /**
     * Created once at class load and shared by every user of defaultFont.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
