package LorbeVel;

/**
 * A key with the sequence number from which it is used; entries without a sequence start at 0.
 */
class KeyEntry {
	byte[] key;
	long sequence;
	/** The name the key is registered under (NameRegistry); null for an unnamed key. */
	String name;

	KeyEntry(byte[] key) {
		this(key, 0L);
	}

	KeyEntry(byte[] key, long sequence) {
		this.key = key;
		this.sequence = sequence;
	}

	String getName() {
		return name;
	}

	/**
	 * The entry a stored parameter value stands for: the entry itself, or a new entry for raw key
	 * bytes; null for anything else.
	 */
	static KeyEntry fromValue(Object value) {
		if (value instanceof KeyEntry)
			return (KeyEntry) value;
		if (value instanceof byte[])
			return new KeyEntry((byte[]) value);
		return null;
	}
}
