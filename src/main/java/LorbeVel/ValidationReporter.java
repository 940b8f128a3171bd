package LorbeVel;

/**
 * Receives the errors found while validating EDI segments and elements against their schema.
 */
interface ValidationReporter {
	/**
	 * @param category error category (10 missing, 11 length, 12 value, 13 missing component, 14 extra)
	 * @param message  description of the error
	 * @param occurrence the segment's position in the document
	 * @param tag      the segment tag
	 * @param code     the implementation error code ("000" when none applies)
	 * @param severity the severity code
	 * @param detail   the element error code
	 * @param position the 1-based element position (0 for the segment itself)
	 * @param start    the start of the element in the input
	 * @param end      the end of the element in the input
	 */
	void report(int category, String message, int occurrence, String tag, String code, String severity,
			String detail, int position, int start, int end);
}
