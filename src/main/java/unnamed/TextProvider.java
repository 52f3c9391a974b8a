package unnamed;

/**
 * 字符数据提供者接口。字符数据提供者能返回字符串结果。
 */
public interface TextProvider {
	/**
	 * 提供字符串。
	 *
	 * @return String 字符串
	 */
	String getText();
}
