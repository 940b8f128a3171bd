package LorbeVel;

/**
 * A text value, empty unless one is given.
 */
public class MarkupText {
	protected String value;

	public MarkupText() {
		this("");
	}

	public MarkupText(String value) {
		this.value = value;
	}
}
