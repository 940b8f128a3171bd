package LorbeVel;

/**
 * The delimiters of an EDI document: element and component separators, repetition separator,
 * release (escape) character, segment terminator and suffix, and the separator after a segment tag.
 * A delimiter that is not used is '\0'.
 */
class DelimiterSet {
	private char elementSeparator;
	private char componentSeparator;
	private char repetitionSeparator;
	private char releaseChar;
	private char segmentTerminator;
	private char segmentSuffix;
	private char tagSeparator;
	private char decimalMark;

	DelimiterSet() {
	}

	/** Sets every delimiter to '\0'. */
	void reset() {
		elementSeparator = componentSeparator = repetitionSeparator = releaseChar = 0;
		segmentTerminator = segmentSuffix = tagSeparator = decimalMark = 0;
	}

	void copyFrom(DelimiterSet o) {
		if (o == null) {
			reset();
			return;
		}
		elementSeparator = o.elementSeparator;
		componentSeparator = o.componentSeparator;
		repetitionSeparator = o.repetitionSeparator;
		releaseChar = o.releaseChar;
		segmentTerminator = o.segmentTerminator;
		segmentSuffix = o.segmentSuffix;
		tagSeparator = o.tagSeparator;
		decimalMark = o.decimalMark;
	}

	// element separator

	void setElementSeparator(char c) {
		elementSeparator = c;
	}

	void setElementDelimiter(char c) {
		setElementSeparator(c);
	}

	char getElementSeparator() {
		return elementSeparator;
	}

	char getElementDelimiter() {
		return elementSeparator;
	}

	char getSeparator() {
		return elementSeparator;
	}

	// component separator

	void setComponentSeparator(char c) {
		componentSeparator = c;
	}

	void setSubElementSeparator(char c) {
		componentSeparator = c;
	}

	void setComponentDelimiter(char c) {
		setComponentSeparator(c);
	}

	char getComponentSeparator() {
		return componentSeparator;
	}

	char getComponentDelimiter() {
		return componentSeparator;
	}

	char componentSeparator() {
		return componentSeparator;
	}

	// repetition separator

	void setRepetitionSeparator(char c) {
		repetitionSeparator = c;
	}

	void setRepetitionChar(char c) {
		setRepetitionSeparator(c);
	}

	char getRepetitionChar() {
		return repetitionSeparator;
	}

	char getRepetitionSeparator() {
		return repetitionSeparator;
	}

	// release character

	void setReleaseChar(char c) {
		releaseChar = c;
	}

	void setReleaseCharacter(char c) {
		releaseChar = c;
	}

	void setEscapeChar(char c) {
		releaseChar = c;
	}

	char getReleaseChar() {
		return releaseChar;
	}

	char getReleaseCharacter() {
		return releaseChar;
	}

	boolean isReleaseCharacter(char c) {
		return releaseChar != 0 && c == releaseChar;
	}

	// segment terminator and suffix

	void setSegmentTerminator(char c) {
		segmentTerminator = c;
	}

	void setSegmentSeparator(char c) {
		segmentTerminator = c;
	}

	void setSegmentDelimiter(char c) {
		setSegmentTerminator(c);
	}

	char getTerminator() {
		return segmentTerminator;
	}

	char getSegmentTerminator() {
		return segmentTerminator;
	}

	boolean isTerminator(char c) {
		return segmentTerminator != 0 && c == segmentTerminator;
	}

	/** The character written after each segment terminator (as a line break), or '\0'. */
	void setSegmentSuffix(char c) {
		segmentSuffix = c;
	}

	char getSegmentSuffix() {
		return segmentSuffix;
	}

	// separator after the segment tag

	void setTagSeparator(char c) {
		tagSeparator = c;
	}

	/** The separator written between the tag and the first element when it differs from the element separator. */
	char getPrefixChar() {
		return tagSeparator;
	}

	char getSegmentDelimiter() {
		return segmentTerminator;
	}

	// decimal mark

	void setDecimalMark(char c) {
		decimalMark = c;
	}

	char getDataSeparator() {
		return decimalMark;
	}
}
