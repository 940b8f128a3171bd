package LorbeVel;

/**
 * Parallel lists of option names and descriptions, kept the same length by add and clear.
 */
class OptionList implements Cloneable {
	private StringList names = new StringList();

	private StringList descriptions = new StringList();

	public void add(String parName, String parDescription) {
		this.names.add(parName);
		this.descriptions.add(parDescription);
	}

	public String getName(int parIndex) {
		// Out-of-range indexes return an empty string rather than throwing.
		if (parIndex > -1 && parIndex < this.names.size())
			return this.names.get(parIndex);
		return "";
	}

	public String getDescription(int parIndex) {
		if (parIndex > -1 && parIndex < this.descriptions.size())
			return this.descriptions.get(parIndex);
		return "";
	}

	public int size() {
		return this.names.size();
	}

	public void clear() {
		this.names.clear();
		this.descriptions.clear();
	}

	/**
	 * Shallow clone: the copy shares both lists with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
