package LorbeVel;

/**
 * Reads the name of the object a statement names (CREATE DATABASE name, CREATE USER name): one
 * identifier, quoted or not, or several joined by dots.
 */
final class ObjectNameReader {
	private final ConnectionWrapper3 parser;

	private String name;

	ObjectNameReader(ConnectionWrapper3 parser) {
		this.parser = parser;
	}

	/** Consumes the name; fails when the statement ends where the name should be. */
	void parse() throws Exception {
		ColumnSet part = this.parser.getFirstItem();
		if (part.isEnd() || part.value == null || part.value.isEmpty()) {
			throw this.parser.getError(Messages2.format("An object name was expected at position {0}",
					this.parser.getCount()));
		}
		StringBuilder text = new StringBuilder(part.value);
		while (this.parser.getNextItem().matches(".")) {
			this.parser.getFirstItem();
			text.append('.').append(this.parser.getFirstItem().value);
		}
		this.name = text.toString();
	}

	/** The name read by parse; identifiers are given without their quotes. */
	String getName() {
		return this.name;
	}
}
