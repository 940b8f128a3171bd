package LorbeVel;

/**
 * Checks the placement of a script or configuration element before its parent is looked at.
 */
final class ElementValidator {
	private ElementValidator() {
	}

	/** Throws IllegalStateException when the element has no parent to be placed in. */
	static void validate(Object parent) {
		if (parent == null) {
			throw new IllegalStateException("The element must be placed inside another element.");
		}
	}
}
