package LorbeVel;

/**
 * Base of IndexedHolder, the component ParserWrapper2 wraps: a component of a given kind whose
 * settings (index, offset, prefix, suffix, separator, character tables, mode and flags) are kept
 * by name (see SettingsEngine; byte tables as hex); translate applies ("Name=Value") or reads
 * ("Name") a setting. SslValidatorSupport reads them through ParserWrapper2.
 */
class HolderBase extends SettingsEngine {

	/** Set while the owning wrapper applies its defaults. */
	boolean initializing;

	HolderBase(Object listener, Object owner, int kind) {
		super(listener, owner);
		set("Kind", kind);
	}

	public String translate(String setting) {
		return config(setting);
	}

	protected void updateIndex(int index) {
		set("Index", index);
	}

	public void setOffset(int value) {
		set("Offset", value);
	}

	public void setStrictMode(boolean value) {
		set("StrictMode", value);
	}

	public void setMode(int value) {
		set("Mode", value);
	}

	public void setPrefix(String value) {
		set("Prefix", value);
	}

	public void setSuffix(String value) {
		set("Suffix", value);
	}

	public void setSeparator(String value) {
		set("Separator", value);
	}

	public void setTranslationTable(byte[] value) {
		set("TranslationTable", ByteUtil.toHex(value));
	}

	public void setSpecialChars(byte[] value) {
		set("SpecialChars", ByteUtil.toHex(value));
	}

	public void setDelimiterChars(byte[] value) {
		set("DelimiterChars", ByteUtil.toHex(value));
	}

	public void setTrimEnabled(boolean value) {
		set("TrimEnabled", value);
	}

	public void setEscapeEnabled(boolean value) {
		set("EscapeEnabled", value);
	}
}
