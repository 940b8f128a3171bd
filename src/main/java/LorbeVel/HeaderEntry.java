package LorbeVel;

/**
 * A header of a storage request or message: a name, a value and, where the protocol has one,
 * the header's type.
 */
class HeaderEntry extends HeaderPair {
	private String type = "";

	public void setType(String type) {
		this.type = type == null ? "" : type;
	}
}
