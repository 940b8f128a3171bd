package LorbeVel;

/**
 * Ends the case of a select early; the select goes on with its other cases.
 */
class CaseBreakException extends BreakException {
	CaseBreakException(Element element) {
		super(element);
	}
}
