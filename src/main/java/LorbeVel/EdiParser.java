package LorbeVel;

/**
 * EDI FORMAT PARSER Syntax reader for parsing EDI and fixed length formats.
 * The parser supports true EDI formats and fixed length formats that imitate
 * EDI syntax.
 */
class EdiParser implements ResponseHandler2 {
	/** Current state constants. */
	private final static int STATE_SRT = 0;
	private final static int STATE_SEG = 1;

	/** Accumulating segment buffer. */
	private StringBuilder segmentBuf = new StringBuilder();
	private StringBuilder rawText = new StringBuilder();

	/** Current parser state. */
	private int state;

	/** Number of segments emitted so far. */
	private int segmentCount;

	/** UNA header flag. */
	private boolean unaFound;

	/** Active group flag. */
	private boolean functionalGroupOpen;

	/** Active transaction flag. */
	private boolean transactionOpen;

	/** Three counters used to track segments. */
	private int[] segmentCounts = new int[3];

	/** Interchange control number. */
	private String interchangeId;

	/** Group control number. */
	private String groupId;

	/** Transaction control number. */
	private String transactionId;

	/** EDI segment prefix. */
	private String segmentPrefix;

	/** Run segment-level validation when true. */
	private boolean ackEnabled;

	/** Strict syntax flag passed to segment validation. */
	private boolean strictSyntax;

	/** Split fixed-length input at line ends or at the segment prefix. */
	private boolean verifyControl;
	private boolean lenient;

	/** Format handler/morpher. */
	private FormatHandler reader;

	/** Loaded transaction metadata. */
	private TransactionSet schema;
	private SegmentTable segmentStack = new SegmentTable();

	/** Current loop cursor. */
	private PathCursor currentLoop;

	/** Validation error callback. */
	private ValidationReporter errorHandler;
	private ResponseHandler2 listener = null;
	private Segment tempSegment = new Segment();
	private int mode;
	private InputSource position;

	/**
	 * Construct the parser.
	 * 
	 * @param listener parser events
	 */
	public EdiParser(ResponseHandler2 listener) {
		this.listener = listener;
		segmentStack.setHandler(this);
		reader = null;
		errorHandler = null;
		schema = null;
		state = 0;
		segmentCount = 0;
		position = new InputSource();
		unaFound = false;
		functionalGroupOpen = false;
		transactionOpen = false;
		ackEnabled = false;
		strictSyntax = false;
		verifyControl = false;
		segmentPrefix = "";
		lenient = true;
		currentLoop = null;
		resetCount(0);
		resetCount(1);
		resetCount(2);
	}

	// ----------------------------------------------------------------------
	// Property accessors
	// ----------------------------------------------------------------------
	/**
	 * Return interchange control number.
	 * 
	 * @return control number
	 */
	public String getInterchangeId() {
		return interchangeId;
	}

	/**
	 * Return transaction control number.
	 * 
	 * @return control number
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * Return UNA header flag.
	 * 
	 * @return true if UNA was found
	 */
	public boolean isUnaFound() {
		return unaFound;
	}

	/**
	 * Set UNA header flag.
	 * 
	 * @param value true if UNA was found
	 */
	public void setUnaFound(boolean value) {
		unaFound = value;
	}

	/**
	 * Assign format handler/morpher.
	 * 
	 * @param processor format handler/morpher
	 */
	public void setReader(FormatHandler processor) {
		reader = processor;
		if (isSchemaDefined()) {
			segmentStack = new LineWrapper(reader);
		} else {
			segmentStack = new SegmentTable();
		}
		segmentStack.setHandler(this);
	}

	/**
	 * Return delimiters currently in effect for the reader.
	 * 
	 * @return current delimiter set
	 */
	public DelimiterSet getDelimiters() {
		return reader.getDelimiters();
	}

	/**
	 * Assign delimiter set to use in reading the input stream.
	 * 
	 * @param value ds delimiter set
	 */
	public void setDelimiters(DelimiterSet value) {
		reader.setDelimiters(value);
	}

	/**
	 * Assign transaction set definition to use in validating and parsing.
	 * 
	 * @param value ts transaction set definition
	 */
	public void setSchema(TransactionSet value) {
		schema = value;
	}

	/**
	 * Assign error handler for validation events.
	 * 
	 * @param handler error handler
	 */
	public void setErrorHandler(ValidationReporter handler) {
		errorHandler = handler;
	}

	/**
	 * Query acknowledgement validation mode.
	 * 
	 * @return true when acknowledgement validation is enabled
	 */
	public boolean isAckEnabled() {
		return ackEnabled;
	}

	/**
	 * Assign acknowledgement validation mode.
	 * 
	 * @param value true to enable acknowledgement validation
	 */
	public void setAckEnabled(boolean value) {
		ackEnabled = value;
	}

	/**
	 * Query strict EDI syntax mode.
	 * 
	 * @return true when strict syntax enforcement is on
	 */
	public boolean isStrictSyntax() {
		return strictSyntax;
	}

	/**
	 * Assign strict EDI syntax mode.
	 * 
	 * @param value true to enable strict syntax enforcement
	 */
	public void setStrictSyntax(boolean value) {
		strictSyntax = value;
	}

	/**
	 * Query whether fixed-length input is split at line ends or the prefix.
	 * 
	 * @return true when splitting is enabled
	 */
	public boolean isVerifyControl() {
		return verifyControl;
	}

	/**
	 * Assign whether fixed-length input is split at line ends or the prefix.
	 * 
	 * @param value true to enable splitting
	 */
	public void setVerifyControl(boolean value) {
		verifyControl = value;
	}

	/**
	 * Return configured segment prefix.
	 * 
	 * @return configured segment prefix
	 */
	public String getSegmentPrefix() {
		return segmentPrefix;
	}

	/**
	 * Assign segment prefix used when scanning input.
	 * 
	 * @param value prefix text
	 */
	public void setSegmentPrefix(String value) {
		segmentPrefix = value;
	}

	public boolean isLenient() {
		return lenient;
	}

	public void setLenient(boolean value) {
		lenient = value;
	}

	public String getRawText() {
		if (rawText.length() > 0) {
			return rawText.toString();
		} else {
			return "";
		}
	}

	/**
	 * Query validation execution mode.
	 * 
	 * @return active execution mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Assign validation execution mode.
	 * 
	 * @param value execution mode
	 */
	public void setMode(int value) {
		mode = value;
	}

	/**
	 * Reset parser state for the next input stream.
	 */
	public void reset() {
		schema = null;
		state = 0;
		segmentCount = 0;
		position = new InputSource();
		unaFound = false;
		functionalGroupOpen = false;
		transactionOpen = false;
		strictSyntax = false;
		verifyControl = false;
		segmentPrefix = "";
		currentLoop = null;
		mode = 1;
		segmentStack.reset();
		Strings.setLength(segmentBuf, 0);
		Strings.setLength(rawText, 0);
		resetCount(0);
		resetCount(1);
		resetCount(2);
		interchangeId = "";
		groupId = "";
		transactionId = "";
	}

	/**
	 * Notify parser that stream processing is starting.
	 * 
	 * @throws ParseException stream readiness failure
	 */
	public void startDocument() throws ParseException {
		if (state == STATE_SRT) {
			if (!reader.hasExplicitHeader()) {
				emitHeader();
				state = STATE_SEG;
			}
		}
	}

	/**
	 * Notify parser that stream processing has finished.
	 * 
	 * @throws ParseException stream completion failure
	 */
	public void endDocument() throws ParseException {
		segmentStack.flush();
		if (functionalGroupOpen && !reader.hasExplicitTrailer()) {
			emitGroupEnd();
		} else if (transactionOpen && !reader.hasExplicitTransactionTrailer()) {
			emitImplicitEnd();
		}
	}

	/**
	 * Process a single character from the input stream.
	 * 
	 * @param value next source character
	 * @throws ParseException parsing failure
	 */
	public void feed(char value) throws ParseException {
		// Column counts characters since the last line feed; carriage returns are not counted.
		if (value == '\n') {
			position.line++;
			position.column = 0;
		} else if (value == '\n' || value == '\r') {
			// A carriage return does not advance the column
		} else {
			position.column++;
		}
		rawText.append(value);
		switch (state) {
		case STATE_SRT:
			if (scanCharacter(position, value)) {
				state = STATE_SEG;
			}
			break;
		case STATE_SEG:
			if (reader.getFormatType() == 2) { // X12
				segmentStack.appendX12(position, value, (X12Format) reader);
			} else if (reader.getFormatType() == 6) {
				segmentStack.appendEdifact(position, value, (EdifactFormat) reader);
			} else {
				segmentStack.append(position, value);
			}
			break;
		}
	}

	/**
	 * Scan a single character from the stream.
	 * 
	 * @param loc source location
	 * @param ch current character
	 * @return true when a complete segment is emitted
	 * @throws ParseException parsing failure
	 */
	public boolean scanCharacter(InputSource loc, char ch) throws ParseException {
		// Skip whitespace at the beginning of the segment
		if (segmentBuf.length() == 0 && ((Character.isWhitespace(ch) && !isWhitespaceSignificant())
				|| ( ch == 0xFEFF))) {
			return false;
		} else {
			segmentBuf.append(ch);
		}

		if (reader.getFormatType() == 0) { // Fixed
			// Parse at the maximum length, or at a line end or the prefix when enabled
			if (segmentBuf.length() >= 106) {
				emitSegment(loc);
				Strings.setLength(segmentBuf, 0);
				return true;
			} else if (isVerifyControl() && (ch == '\r' || ch == '\n'
					|| segmentPrefix.length() > 0 && ch == segmentPrefix.charAt(0))) {
				if (reader.getFormatType() == 0) {
					((InterchangeHandler)reader).setAllowShortValues(true);
				}
				// The line end is dropped from the record, but a prefix character is kept.
				Strings.setLength(segmentBuf, segmentBuf.length() - ((segmentPrefix.length() > 0 && ch == segmentPrefix.charAt(0)) ? 0 : 1));
				emitSegment(loc);
				Strings.setLength(segmentBuf, 0);
				return true;
			}
		} else if (reader.getFormatType() == 7) {
			if (ch == reader.getDelimiters().getTerminator() || ch == '\r' || ch == '\n') {
				emitSegment(loc);
				Strings.setLength(segmentBuf, 0);
				return true;
			}
		} else if (reader.getFormatType() == 1) {
			// Up to the first 9 characters are held to look for a UNA header; without one, reading
			// continues normally at the tenth.
			if (!unaFound && segmentBuf.length() <= 9) {
				if (segmentBuf.length() == 9) {
					if (segmentBuf.toString().indexOf("UNA") == 0) {
						reader.parseSegment(loc, segmentBuf.toString());
						Strings.setLength(segmentBuf, 0);
						unaFound = true;
					}
				}
			} else {
				if (reader.getDelimiters().isTerminator(ch)) {
					processSegment(reader.parseSegment(loc, segmentBuf.toString()));
					segmentStack.setDelimiters(reader.getDelimiters());
					Strings.setLength(segmentBuf, 0);
					return true;
				}
			}
		} else if (reader.getFormatType() == 3) {
			char c1 = (segmentBuf.length() < 2) ? 0 : segmentBuf.charAt(segmentBuf.length() - 2);
			DelimiterSet ds = reader.getDelimiters();

			// A terminator right after a release character is taken as data.
			if (ds.isTerminator(ch) && (c1 == 0 || !ds.isReleaseCharacter(c1))) {
				processSegment(reader.parseSegment(loc, segmentBuf.toString()));
				segmentStack.setDelimiters(reader.getDelimiters());
				Strings.setLength(segmentBuf, 0);
				return true;
			}
		} else if (reader.getFormatType() == 5) {
			if (ch == '\r') {
				Segment segment = reader.parseSegment(loc, segmentBuf.toString());
				if (!functionalGroupOpen && !reader.isInterchangeHeader(segment.getTag())) {
					emitHeader();
				}
				processSegment(segment);
				segmentStack.setDelimiters(reader.getDelimiters());
				segmentStack.endSegment();
				Strings.setLength(segmentBuf, 0);
				return true;
			}
		} else if (reader.getFormatType() == 2) { // X12
			if (ch == '>') {
				Segment segment = reader.parseSegment(loc, segmentBuf.toString());
				Strings.setLength(segmentBuf, 0);
				if (segment != null) {
                	setDelimiters(((X12Format)reader).getEnvelopeDelimiters());
					processSegment(segment);
					return true;
				}
			}
		} else if (reader.getFormatType() == 6) { // EDIFACT
			if (ch == '}') {
				Segment segment = reader.parseSegment(loc, segmentBuf.toString());
				Strings.setLength(segmentBuf, 0);
				if (segment != null) {
					setDelimiters(((EdifactFormat)reader).getEnvelopeDelimiters());
					processSegment(segment);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Return current loop path.
	 * 
	 * @return current loop path
	 */
	public String getCurrentLoopId() {
		if (currentLoop == null) {
			return "";
		} else {
			return currentLoop.getPath();
		}
	}

	/**
	 * Parse segment and send to handler.
	 * 
	 * @param loc source location
	 * @throws ParseException parsing failure
	 */
	private void emitSegment(InputSource loc) throws ParseException {
		processSegment(reader.parseSegment(loc, segmentBuf.toString()));
		segmentStack.setDelimiters(reader.getDelimiters());
	}

	private void startMatch(Segment segment) {
		schema = null;
		String name = reader.getMessageName(segment);
		onEvent(reader, name);
	}

	private void matchLoop(Segment segment) {
		if (currentLoop == null) {
			return;
		}

		PathCursor group = null;
		// Walks forward through sibling and parent loops until one matches the segment; a group of
		// alternatives that can still repeat (max occurs 0 or fewer means no limit) is first searched
		// child by child, so a match inside it is entered instead of skipped.
		while (!currentLoop.matches(segment)) {
			if (currentLoop.isChoice()
				&& (currentLoop.getMaxOccurs() <= 0 || currentLoop.getRepeatCount() < currentLoop.getMaxOccurs())) {
				group = currentLoop.child();
				while (!group.matches(segment)) {
					if (!group.advanceToNext()) {
						group = null;
						break;
					}
				}
				if (group != null) {
					break;
				}
			}

			// Entries passed over outside a group of alternatives get their rule checked (except in
			// mode 0), using the occurrence number the segment will have once processed.
			if (!currentLoop.isInChoice() && getMode() != 0) {
				currentLoop.applyRule(errorHandler, segmentCount + 1, segment);
			}

			// When no sibling is left, a level inside a loop or a group of alternatives is closed for
			// the listener before moving up; reaching the top with no match flags the segment as
			// unknown and leaves the cursor null.
			if (!currentLoop.advanceToNext()) {
				if (currentLoop.isInLoop() || currentLoop.isInChoice()) {
					onClose();
				}
				currentLoop = currentLoop.getParent();

				// Set the current loop to a loop containing this segment (if possible)
				if (currentLoop == null) {
					reportUnknownSegment(segment);
					return;
				}
			}
		}

		// Enter loops and groups of alternatives until current segment is found
		while (currentLoop.isLoop() || currentLoop.isChoice()) {
			onMessage(currentLoop.isLoop() ? currentLoop.getLabel() : currentLoop.getSecondaryLabel());

			currentLoop.incrementRepeat();

			if (getMode() != 0) {
				currentLoop.apply(errorHandler, segmentCount + 1, currentLoop.getName(), segment.startOf(0), segment.endOf(0));
			}
			if (group == null) {
				currentLoop = currentLoop.child();
			} else {
				currentLoop = group;
				group = null;
			}
		}

		// The segment takes the definition of the entry it matched, and that entry's repeat count
		// goes up.
		segment.applyDefinition(currentLoop.getTarget());
		currentLoop.incrementRepeat();
	}

	/**
	 * Parse the segment and pass it to the handler.
	 * 
	 * @param segment parsed segment
	 * @throws ParseException parsing failure
	 */
	private void processSegment(Segment segment) {
		if (segment == null) {
			return;
		} else {
			// Occurrence numbers start at 1 and count every processed segment, including ones
			// built by this parser.
			segment.setOccurrence(++segmentCount);
		}

		try {
			if (segment.getDefinition() == null) {
				segment.applyDefinition(reader.findSection(segment.getTag()));
			}
			reader.parseElements(segment);
		} catch (ParseException e) {
			// Codes 1101, 1103 and 1104 are reported and parsing goes on; any other code is
			// rethrown, and for 1102 the error is first reported and the segment still sent to
			// onStart so the listener sees the interchange start.
			if (e.getCode() == 1101 && errorHandler != null) {
				errorHandler.report(10, ParseException.describe(e), segment.getOccurrence(), segment.getTag(), "024", "8", "1", segment.getElementCount() + 1,
						segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
			} else if (e.getCode() == 1103 && errorHandler != null) {
				errorHandler.report(12, ParseException.describe(e), segment.getOccurrence(), segment.getTag(), "014", "8", "8", segment.getElementCount() + 1,
						segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
			} else if (e.getCode() == 1104 && errorHandler != null) {
				errorHandler.report(12, ParseException.describe(e), segment.getOccurrence(), segment.getTag(), "015", "8", "9", segment.getElementCount() + 1,
						segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
			} else {
				if (e.getCode() == 1102) {
					try {
						if (errorHandler != null) {
							errorHandler.report(10, ParseException.describe(e), segment.getOccurrence(), segment.getTag(), "022", "8", "1", segment.getElementCount() + 1,
							segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
						}
						onStart(segment);
					} catch (Exception e2) {}
				}
				throw e;
			}
		}

		String segmentName = segment.getTag();

		if (reader.isInterchangeHeader(segmentName)) {
			// A new interchange header closes a group still open when the format has no trailer of
			// its own.
			if (functionalGroupOpen && !reader.hasExplicitTrailer()) {
				emitGroupEnd();
			}
			functionalGroupOpen = true;
			onStart(segment);
			resetCount(2);
			resetCount(1);
			interchangeId = reader.getInterchangeControlNumber(segment);
		} else if (reader.isInterchangeTrailer(segmentName)) {
			if (transactionOpen && !reader.hasExplicitTransactionTrailer()) {
				emitImplicitEnd();
			}
			functionalGroupOpen = false;
			onSuccess(segment);
			if (getMode() != 0) {
				// Interchange trailer checks counter 2 (groups), and checkTotalCount falls back to
				// transactions when no group was seen.
				checkTotalCount(3, segment, 2);
				checkControlNumber(4, segment, interchangeId);
			}
			interchangeId = "";
			groupId = "";
			transactionId = "";
			// Returning to STATE_SRT makes the next characters scan for a fresh envelope.
			state = STATE_SRT;
		} else if (reader.isGroupHeader(segmentName)) {
			onFailure(segment);
			resetCount(1);
			incrementCount(2);
			groupId = "";
			try {
				groupId = reader.getGroupControlNumber(segment);
			} catch (ParseException e) {
				if (e.getCode() == 1011) {
					if (errorHandler != null) {
						errorHandler.report(10, ParseException.describe(e), segment.getOccurrence(), segment.getTag(), "024", "8", "1", segment.getElementCount() + 1,
								segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
					}
				} else {
					throw e;
				}
			}
		} else if (reader.isGroupTrailer(segmentName)) {
			if (transactionOpen && !reader.hasExplicitTransactionTrailer()) {
				emitImplicitEnd();
			}
			onCancel(segment);
			if (getMode() != 0) {
				checkTotalCount(2, segment, 1);
				checkControlNumber(5, segment, groupId);
			}
		} else if (reader.isTransactionHeader(segmentName)) {
			if (transactionOpen && !reader.hasExplicitTransactionTrailer()) {
				emitImplicitEnd();
			}
			transactionOpen = true;
			// A TXS header only restarts schema matching when no schema is loaded, so a schema
			// chosen earlier is kept.
			if (!segmentName.equals("TXS") || schema == null) {
				startMatch(segment);
			}
			if (currentLoop != null && segment.getDefinition() == null) {
				segment.applyDefinition(currentLoop.getTarget());
				onRetry(segment);
				currentLoop.advance();
			} else {
				onRetry(segment);
			}
			// Segment counter restarts per transaction; the header counts toward it only if the
			// format (or its delegate) writes headers explicitly.
			resetCount(0);
			incrementCount(1);
			if ((reader.getDelegate() != null
					? reader.getDelegate()
					: reader)
					.hasExplicitTransactionHeader()) {
				incrementCount(0);
			}
			transactionId = reader.getTransactionControlNumber(segment);
		} else if (reader.isTransactionTrailer(segmentName)) {
			// Closes every level inside a loop or a group of alternatives so listener open and close
			// events stay paired.
			while (currentLoop != null && (currentLoop.isInLoop() || currentLoop.isInChoice())) {
				onClose();
				currentLoop = currentLoop.getParent();
			}
			transactionOpen = false;
			if (segmentName.equals("TXE")) {
				schema = null;
			}
			onComplete(segment);
			if (reader.hasExplicitTransactionTrailer()) {
				incrementCount(0);
			}
			if (getMode() != 0) {
				checkTotalCount(1, segment, 0);
				checkControlNumber(6, segment, transactionId);
			}
		} else {
			// Segments arriving outside a transaction in a format without explicit headers get a
			// built header first, carrying the raw text read so far; the segment is then matched
			// and parsed against the new loop.
			if (!transactionOpen && !reader.hasExplicitTransactionHeader()) {
				Segment temp = new Segment(position.line, position.column);
				temp.setElementValue(0, rawText.toString());
				reader.writeTransactionHeader(null, segment.getTag(), temp);
				temp.setTag(reader.getImplicitTransactionHeaderTag());
				processSegment(temp);
				if (currentLoop != null && segment.getDefinition() == null) {
					matchLoop(segment);
					reader.parseElements(segment);
				}
			}

			incrementCount(0);
			notifyHeader(segment);

			if (currentLoop != null) {
				if (getMode() != 0) {
					currentLoop.apply(errorHandler, segment.getOccurrence(), segment.getTag(), segment.startOf(0), segment.endOf(0));
				}
			}
			// End the transaction when this segment is the schema's last, childless entry
			if (transactionOpen && !reader.hasExplicitTransactionTrailer() && schema != null && schema.getChildCount() > 2) {
				ElementTableImpl ud1 = ((ElementTableImpl) schema).getChild(schema.getChildCount() - 1);
				if (ud1.getType() == 1 && ud1.getChildCount() <= 0 && Strings.equal(ud1.getName(), segmentName)) {
					emitImplicitEnd();
				}
			}
		}

		// Check if we need to perform syntax validation
		if (getMode() != 0 && (!segment.getTag().equals("TXE") || segment.getElementCount() != 0)) {
			segment.setStrict(strictSyntax);
			segment.validateElements(errorHandler, lenient);
			if (ackEnabled) {
				segment.validateSegment(errorHandler);
			}
		}
		// Raw text is cleared only after the segment is fully processed, since the built header
		// above reads it.
		Strings.setLength(rawText, 0);
	}

	/**
	 * Increment a segment counter.
	 * 
	 * @param type counter index: 0 segments, 1 transactions, 2 groups
	 */
	private void incrementCount(int type) {
		segmentCounts[type] = segmentCounts[type] + 1;
	}

	/**
	 * Reset a segment counter.
	 * 
	 * @param type counter index: 0 segments, 1 transactions, 2 groups
	 */
	private void resetCount(int type) {
		segmentCounts[type] = 0;
	}

	private int getCount(int type) {
		return segmentCounts[type];
	}

	/**
	 * Check the total count in the first element against the counter.
	 * 
	 * @param errorCatCode error category
	 * @param seg trailer segment
	 * @param type counter index
	 */
	private void checkTotalCount(int errorCatCode, Segment seg, int type) {
		if (seg.getElementCount() <= 0) {
			return;
		}
		DataElement element = seg.getElement(0);
		int number = element.getIntValue();
		int count = getCount(type);
		// Without groups the interchange trailer counts transactions
		if (type == 2 && getCount(2) == 0) {
			count = getCount(1);
		}
		if (number != count) {
			reportError(errorCatCode, seg, element.getName() + " has an invalid total count number. Actual count was " + getCount(type), "000", "8", "7");
		}
	}

	/**
	 * Check the control number matches the header version
	 * 
	 * @param errorCatCode error category
	 * @param seg trailer segment
	 * @param compare expected control number
	 */
	private void checkControlNumber(int errorCatCode, Segment seg, String compare) {
		// Skip unless the format handler verifies control numbers
		if (!(reader.getDelegate() != null
				? reader.getDelegate()
				: reader)
				.verifiesControlNumbers()) {
			return;
		}
		String number = "";
		DataElement element = null;
		try {
			number = reader.getTrailerControlNumber(seg);
			element = seg.getElement(1);
		} catch (Exception e) {}

		if (!compare.equals(number)) {
			reportError(errorCatCode, seg,
					(element == null
							? seg.getName()
							: element.getName()) + " has an invalid control number. Expected value was: " + compare,
					errorCatCode == 4
							? "001"
							: "000",
					"8", "7");
		}
	}

	private void reportError(int category, Segment segment, String description, String code, String severity, String atk) {
		if (errorHandler != null) {
			errorHandler.report(category, description, segment.getOccurrence(), segment.getTag(), code, severity, atk, 0, segment.startOf(0), segment.endOf(0));
		}
	}

	private boolean isSchemaDefined() {
		return reader != null && reader.getDefinitionCount() > 0;
	}

	private void emitImplicitEnd() {
		Segment temp = new Segment(position.line, position.column);
		reader.writeTransactionTrailer(null, temp, temp, getCount(0));
		temp.setTag(reader.getImplicitTransactionTrailerTag());
		processSegment(temp);
	}

	private void emitHeader() {
		Segment temp = new Segment(position.line, position.column);
		reader.writeInterchangeHeader(temp);
		temp.setTag(reader.getImplicitHeaderTag());
		processSegment(temp);
	}

	private void emitGroupEnd() {
		Segment temp = new Segment(position.line, position.column);
		// Without groups the trailer count falls back to the transaction count.
		int value = (getCount(2) == 0) ? getCount(1) : getCount(2);
		reader.writeInterchangeTrailer(temp, temp, value);
		temp.setTag(reader.getImplicitTrailerTag());
		processSegment(temp);
	}

	private void reportUnknownSegment(Segment segment) {
		String desc = "The " + (segmentCount + 1) + "th segment with tag " + segment.getTag();
		if (schema != null) {
			boolean foundInSchema = false;
			PathCursor workingLoop = new PathCursor(null, schema, 0);
			// Searches the whole schema from the top only to word the message: misplaced versus
			// not defined.
			while (workingLoop != null && !(foundInSchema = workingLoop.matches(segment))) {
				if (!workingLoop.isLoop() && !workingLoop.isChoice()) {
					// Advance to the next equivalent loop, or go to the parent loop
					while (workingLoop != null && !workingLoop.advanceToNext()) {
						workingLoop = workingLoop.getParent();
					}
				} else {
					workingLoop = workingLoop.child();
				}
			}
			if (foundInSchema) {
				desc += " is not in a valid position in the specified schema (" + schema.getStandard()
						+ " " + schema.getVersion() + "). This may indicate that the input file "
						+ "contains segments that are out of order.";
			} else {
				desc += " is not defined in the specified schema (" + schema.getStandard() + " "
						+ schema.getVersion() + ").";
			}
		} else {
			desc += " is not defined in the specified schema.";
		}
		segment.setError(new SshException(1004, desc));
	}

	private boolean isWhitespaceSignificant() {
		return reader.getFormatType() == 2 && ((X12Format)reader).preservesLeadingWhitespace();
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onStart(LorbeVel.Segment)
	 */
	@Override
	public void onStart(Segment data) {
		if (listener != null) {
			listener.onStart(data);
		}
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onSuccess(LorbeVel.Segment)
	 */
	@Override
	public void onSuccess(Segment data) {
		if (listener != null) {
			listener.onSuccess(data);
		}
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onFailure(LorbeVel.Segment)
	 */
	@Override
	public void onFailure(Segment data) {
		if (listener != null) {
			listener.onFailure(data);
		}
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onCancel(LorbeVel.Segment)
	 */
	@Override
	public void onCancel(Segment data) {
		if (listener != null) {
			listener.onCancel(data);
		}
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onRetry(LorbeVel.Segment)
	 */
	@Override
	public void onRetry(Segment data) {
		if (listener != null) {
			listener.onRetry(data);
		}
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onComplete(LorbeVel.Segment)
	 */
	@Override
	public void onComplete(Segment data) {
		if (listener != null) {
			listener.onComplete(data);
		}
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onMessage(java.lang.String)
	 */
	@Override
	public void onMessage(String data) {
		if (listener != null) {
			listener.onMessage(data);
		}
	}

	/**
	 * @see LorbeVel.ResponseHandler2#onClose()
	 */
	@Override
	public void onClose() {
		if (listener != null) {
			listener.onClose();
		}
	}

	/**
	 * Pass a segment to the listener's onHeader.
	 * 
	 * @see LorbeVel.ResponseHandler2#onHeader(LorbeVel.Segment)
	 */
	public void notifyHeader(Segment hdr) {
		if (listener != null) {
			listener.onHeader(hdr);
		}
	}

	/**
	 * @see
	 * 		LorbeVel.ResponseHandler2#onHeader(LorbeVel.Segment)
	 */
	@Override
	public void onHeader(Segment hdr) {
		processSegment(hdr);
	}

	/**
	 * @see
	 * 		LorbeVel.ResponseHandler2#onEvent(LorbeVel.FormatHandler
	 *      , java.lang.String)
	 */
	@Override
	public void onEvent(FormatHandler ph, String messageName) {
		if (listener != null) {
			listener.onEvent(ph, messageName);
		}
		// Each message name starts a fresh cursor; with no schema the cursor stays null and loop
		// matching is skipped.
		currentLoop = null;
		if (schema != null) {
			currentLoop = new PathCursor(null, schema, 0);
			if (!transactionOpen && !reader.hasExplicitTransactionHeader()) {
				tempSegment.setDefinition((DataSection)null);
				tempSegment.setTag(messageName);
				matchLoop(tempSegment);
				segmentStack.setSection(tempSegment.getDefinition());
			}
		}
	}

	/**
	 * @see
	 * 		LorbeVel.ResponseHandler2#onWarning(java.lang.String)
	 */
	@Override
	public void onWarning(String data) {
		// Restart scanning at an embedded header segment
		if (reader.getFormatType() == 5
				&& (Strings.equal(data, "FHS") || Strings.equal(data, "BHS") || Strings.equal(data, "MSH"))) {
			DelimiterSet ds = reader.getDelimiters();
			Strings.setLength(rawText, 0);
			Strings.setLength(segmentBuf, 0);
			segmentBuf.append(data);
			segmentBuf.append(ds.getElementSeparator());
			state = STATE_SRT;
		} else {
			DataSection section = reader.findSection(data);
			if (section != null) {
				segmentStack.setSection(section);
			} else {
				if (currentLoop != null && reader.getDefinitionCount() > 0) {
					tempSegment.setDefinition((DataSection)null);
					tempSegment.setTag(data);
					matchLoop(tempSegment);
					segmentStack.setSection(tempSegment.getDefinition());
				} else {
					segmentStack.setSection((DataSection)null);
				}
			}
		}
	}

	/**
	 * @see
	 * 		LorbeVel.ResponseHandler2#onProgress(LorbeVel.Segment)
	 */
	@Override
	public void onProgress(Segment data) {
		if (data.getDefinition() == null) {
			matchLoop(data);
		}
	}
}
