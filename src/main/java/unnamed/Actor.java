/*
 * Caches a character's commonly read attributes (name, HP, MP, experience, grade, title, stand
 * name, qian) in fields over the inherited key/value store. Each getter reads the store only when
 * its cached value looks unset: zero or below for numbers, null (and for some, empty) for strings.
 * The overridden setters write to the store first and then refresh the matching cache, so reads
 * and writes through this class stay in step. It also picks the animation model from the "anmt"
 * attribute, with a fixed fallback file.
 */
package unnamed;

/**
 * 角色对象，缓存名称、生命、魔法、经验、等级等常用属性
 */
public class Actor extends GameObject {
	private String name;
	private int hp;
	private int maxHp;
	private int mp;
	private int maxMp;
	private long exp;
	private long maxExp;
	private int grade;
	private String useTitle;
	private String standName;
	private short qian;

	/**
	 * The name is re-read from the parent while the cache is null or empty, so an empty name is
	 * looked up again on every call.
	 */
	public final String getName() {
		if (this.name == null || "".equals(this.name)) {
			this.name = super.getName();
		}
		return this.name;
	}

	public final int getHp()
	{
		// Zero counts as unset, so an actor whose HP really is 0 re-reads "hp" from the store on
		// every call; the other numeric getters below behave the same way.
		if (this.hp <= 0) {
			this.hp = super.getInt2("hp");
		}
		return this.hp;
	}

	public final int getMaxHp()
	{
		if (this.maxHp <= 0) {
			this.maxHp = super.getInt2("maxhp");
		}
		return this.maxHp;
	}

	public final int getMp()
	{
		if (this.mp <= 0) {
			this.mp = super.getInt2("mp");
		}
		return this.mp;
	}

	public final int getMaxMp()
	{
		if (this.maxMp <= 0) {
			this.maxMp = super.getInt2("maxmp");
		}
		return this.maxMp;
	}

	public final long getExp()
	{
		if (this.exp <= 0L) {
			this.exp = super.getLong("exp");
		}
		return this.exp;
	}

	public final long getMaxExp()
	{
		if (this.maxExp <= 0L) {
			this.maxExp = super.getLong("mxexp");
		}
		return this.maxExp;
	}

	public final int getGrade2()
	{
		if (this.grade <= 0) {
			this.grade = super.getInt2("grade");
		}
		return this.grade;
	}

	public final String getUseTitle()
	{
		// Only null triggers a reload here, so an empty title returned by getString2 stays cached;
		// setString turns an empty value back into null to force a later re-read.
		if (this.useTitle == null) {
			this.useTitle = getString2("usetl");
		}
		return this.useTitle;
	}

	public final String getStandName()
	{
		if (this.standName == null || "".equals(this.standName)) {
			this.standName = getString2("stanm");
		}
		return this.standName;
	}

	public final short getQian() {
		if (this.qian <= 0) {
			this.qian = getShort("qiane");
		}
		return this.qian;
	}

	/**
	 * The store is written before the cache, so a getter never returns a value the store does not
	 * also hold.
	 */
	public void setInt(String key, int value)
	{
		super.setInt(key, value);
		if ("hp".equals(key)) {
			this.hp = value;
		} else if ("maxhp".equals(key)) {
			this.maxHp = value;
		} else if ("mp".equals(key)) {
			this.mp = value;
		} else if ("maxmp".equals(key)) {
			this.maxMp = value;
		} else if ("grade".equals(key)) {
			this.grade = value;
		} else if ("qiane".equals(key)) {
			// Qian is read back through getShort rather than taken from the int argument, so the
			// cache matches however the store keeps the short.
			this.qian = super.getShort("qiane");
		}
	}

	public void setLong(String key, long value) {
		super.setLong(key, value);
		if ("exp".equals(key)) {
			this.exp = value;
		} else if ("mxexp".equals(key))
			this.maxExp = value;
	}

	/**
	 * For the three cached keys, an empty value clears the cache to null, so the next getter call
	 * reloads from the store.
	 */
	public final void setString(String key, String value) {
		super.setString(key, value);
		if ("usetl".equals(key)) {
			this.useTitle = value;
			if ("".equals(value))
				this.useTitle = null;
		} else if ("name".equals(key)) {
			this.name = value;
			if ("".equals(value))
				this.name = null;
		} else if ("stanm".equals(key)) {
			this.standName = value;
			if ("".equals(value))
				this.standName = null;
		}
	}

	public Animation getAnimationModel() {
		String fallback = "mt_jz_00.anmt";
		Actor actor = this;
		String anmt;
		Animation animation;
		// No "anmt" attribute (null or empty) loads the fallback model. An actor named "spet" goes
		// through the pooled "mt_" lookup, with the flag set only when this actor is not the main
		// player's secondary mount. Any other actor loads "<anmt>.anmt" with the fallback as the
		// alternative.
		if ((anmt = actor.getString2("anmt")) == null || "".equals(anmt)) {
			animation = (Animation) ResourceCache.instance.loadModel(fallback);
		} else if (actor.isNamed("spet"))
			animation = (Animation) ResourceCache.instance.getPooledModel("mt_", new StringBuffer().append(anmt).append(".anmt")
					.toString(), this != Player.mainPlayer.getSecondaryMount());
		else
			animation = (Animation) ResourceCache.instance.loadModelAs(new StringBuffer().append(anmt).append(".anmt").toString(), fallback);
		return animation;
	}

	public final Animation getNpcAnimationModel() 
	{
		String fallback = "npc_de.anmt";
		Actor actor = this;

		String anmt;
		Animation animation;
		if ((anmt = actor.getString2("anmt")) == null || "".equals(anmt))
		{
			animation = (Animation) ResourceCache.instance.loadModel(fallback);
		} else
		{
			// Any exception while loading the NPC model is logged with the actor's name, and the
			// default NPC model is used in its place, so callers still get a model.
			try {
				animation = (Animation) ResourceCache.instance.loadModelAs(new StringBuffer().append(anmt).append(".anmt")
						.toString(), fallback);
			} catch (Exception e) {
				String ERROR_MSG = (new StringBuffer().append("getNpcAnimationModel ").append(actor.getName()).toString());
				ConsoleForm.logError(ERROR_MSG, e);
				animation = (Animation) ResourceCache.instance.loadModel(fallback);
			}
		}
		return animation;
	}

	public Object lookupFallback(String key) 
	{
		// Only the "anmt" key is handled here. It yields a fresh instance of the named ".anmt"
		// model, or null when the attribute is empty or the model does not load; every other key
		// goes to the parent.
		if ("anmt".equals(key)) {
			Resource model;
			Actor actor = this;
			String anmt;
			if ((anmt = actor.getString2("anmt")) == null || "".equals(anmt)) {
				model = null;
			}
			else {
				model = (Animation) ResourceCache.instance.loadModel(new StringBuffer().append(actor.getString2("anmt"))
						.append(".anmt").toString());
			}
			if (model != null) {
				return model.createInstance(null, false);
			}
			return null;
		}
		return super.lookupFallback(key);
	}

	public final GameObject copy(GameObject target)
	{
		// With no target, a new Actor is created, so super.copy fills an instance of this class.
		if (target == null) {
			target = new Actor();
		}
		return super.copy(target);
	}
}
