package LorbeVel;

/**
 * The kinds of text a StringTransformer is asked to transform (its first argument).
 */
final class TransformTypes {

	/** A name (of a table, column, ...) that a mapping may replace. */
	static final String NAME = "NAME";

	private TransformTypes() {
	}
}
