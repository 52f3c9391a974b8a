/*
 * Gives static, named lookups into five text tables. Each table is loaded as a model "<name>.cxml"
 * from ResourceCache. initTables must run before any getter, because every getter dereferences a
 * static field that is null until then. Many getters are aliases for the same display-name lookup
 * in the global table, while others read a named attribute from the global, equipment or combo
 * table.
 */
package unnamed;

public final class XmlTextBank extends GameObject {
	private static XmlTextBank globalDb;
	private static XmlTextBank equipDb;
	private static XmlTextBank comboDb;
	private static XmlTextBank skillDb;
	private static XmlTextBank popDb;

	/**
	 * The descriptor is fetched from the resource cache at construction, so the cached ".cxml"
	 * model must already be loadable.
	 */
	private XmlTextBank(String tableName) {
		this.moduleId = tableName;
		this.descriptor = ((ResourceTable) ResourceCache.instance.getModel(new StringBuffer().append(tableName).append(".cxml")
				.toString()));
	}

	/**
	 * Calling this again replaces all five tables with new instances.
	 */
	public static void initTables() {
		globalDb = new XmlTextBank("cglb");
		equipDb = new XmlTextBank("ceqp");
		comboDb = new XmlTextBank("cmbl");
		skillDb = new XmlTextBank("cskl");
		popDb = new XmlTextBank("cpop");
	}

	/**
	 * This and the next four getters, along with getGlobalNote, are the same lookup of a key's
	 * display name in the global table.
	 */
	public static String loadDescriptor(String key) {
		return globalDb.getDisplayName(key);
	}

	public static String getGlobalDesc(String key) {
		return globalDb.getDisplayName(key);
	}

	public static String getGlobalInfo(String key) {
		return globalDb.getDisplayName(key);
	}

	public static String getGlobalTitle(String key) {
		return globalDb.getDisplayName(key);
	}

	public static String getGlobalLabel(String key) {
		return globalDb.getDisplayName(key);
	}

	public static String getAnimationName(String key) {
		return globalDb.getAttr(key, "anmt");
	}

	public static String getGlobalValue(String key) {
		return globalDb.getAttr(key, "value");
	}

	public static String getEquipPosition(String key) {
		return equipDb.getAttr(key, "fullpos");
	}

	public static String getEquipName(String key) {
		return equipDb.getAttr(key, "name");
	}

	public static String getEquipValue(String key) {
		return equipDb.getAttr(key, "value");
	}

	public static String getPopText(String key) {
		return popDb.getDisplayName(key);
	}

	public static String getGlobalNote(String key) {
		return globalDb.getDisplayName(key);
	}

	public static String getSkillText(String key) {
		return skillDb.getDisplayName(key);
	}

	/**
	 * Integer.parseInt throws when the "contype" attribute is missing or not a decimal integer.
	 */
	public static int getConnectType(String key) {
		return Integer.parseInt(comboDb.getAttr(key, "contype"));
	}

	public static String getComboText(String key) {
		return comboDb.getDisplayName(key);
	}

	/**
	 * Falls back to "无" when the global table has no display name for the key; getTextOrEmpty
	 * below uses "" instead.
	 */
	public static String getTextOrNone(String key) {
		String str;
		if ((str = globalDb.getDisplayName(key)) == null)
			str = "无";
		return str;
	}

	public static String getTextOrEmpty(String key) {
		String str;
		if ((str = globalDb.getDisplayName(key)) == null)
			str = "";
		return str;
	}
}
