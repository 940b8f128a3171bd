package LorbeVel;

// Typed accessors over the numbered value slots of the record
class SettingsRecord extends BaseStats {
	public String getName() {
		return readString(getValue(0), null);
	}

	public long getSize() {
		return readLong(getValue(1), 0L);
	}

	public boolean isEnabled() {
		return readBoolean(getValue(2), false);
	}

	public int getMode() {
		return readInt(getValue(3));
	}

	public int getCount() {
		return readInt(getValue(4));
	}

	public long getTime() {
		return readLong(getValue(9), 0L);
	}

	public long getOffset() {
		return readUnsignedLong(getValue(10), 0L);
	}

	public boolean hasMode() {
		return hasValue(3);
	}

	public boolean hasCount() {
		return hasValue(4);
	}

	public boolean hasInfo() {
		return hasValue(5);
	}

	public boolean hasTime() {
		return hasValue(9);
	}

	public boolean hasOffset() {
		return hasValue(10);
	}

	public void setName(String name) {
		setValue(fromString(name), 0);
	}

	public void setSize(long size) {
		setValue(fromLong(size), 1);
	}

	public void setEnabled(boolean enabled) {
		setValue(fromBoolean(enabled), 2);
	}

	public void setMode(int mode) {
		setValue(fromInt(mode), 3);
	}

	public void setCount(int count) {
		setValue(fromInt(count), 4);
	}

	public void setInfo(SessionFilter option) {
		setValue(option, 5);
	}

	public void setDetails(TypedParam extension) {
		setValue(extension, 6);
	}

	public void setTime(long time) {
		setValue(fromLong(time), 9);
	}

	public void setOffset(long offset) {
		setValue(fromUnsignedLong(offset), 10);
	}

	public SettingsRecord() {
		// Every new record starts with tag 18 and flags 192.
		setTag(fromUnsignedLong(18L));
		setFlags(192);
	}
}
