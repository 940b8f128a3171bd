package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits EDI text into segments, fed one character at a time: the tag, then elements at the
 * element separator, components at the component separator and occurrences at the repetition
 * separator, with the release character taking the next character as data, until the segment
 * terminator (or a line end when there is none). Each finished segment gets the definition set
 * for it and goes to the handler: onWarning(tag) once its tag is read, then onProgress and
 * onHeader.
 */
class SegmentTable {
	private ResponseHandler2 handler;
	private final DelimiterSet delims = new DelimiterSet();
	private DataSection section;

	private final StringBuilder buffer = new StringBuilder();
	private final StringBuilder token = new StringBuilder();
	private final List<String> components = new ArrayList<String>();
	private final List<DataElement> elements = new ArrayList<DataElement>();
	private DataElement element;
	private String tag;
	private boolean started;
	private boolean releasePending;
	private int column;
	private int lineCount;
	private int offset;
	private int segmentStart;
	private int elementStart;
	private InputSource lastPosition = new InputSource();
	private Segment segment;

	public SegmentTable() {
	}

	public void setHandler(ResponseHandler2 handler) {
		this.handler = handler;
	}

	public ResponseHandler2 getHandler() {
		return handler;
	}

	public void setDelimiters(DelimiterSet ds) {
		delims.copyFrom(ds);
	}

	/** The definition of the segment being read. */
	public void setSection(DataSection section) {
		this.section = section;
	}

	public void setTable(DataSection section) {
		setSection(section);
	}

	public void setDefinition(DataSection section) {
		setSection(section);
	}

	/** The last segment read. */
	public Segment getSegment() {
		return segment;
	}

	/** Drops all state but the handler and the delimiters. */
	public void reset() {
		begin();
		section = null;
		segment = null;
		lineCount = 0;
		offset = 0;
	}

	public void clear() {
		reset();
	}

	/** Starts a new segment, dropping any text read for the current one. */
	public void begin() {
		Strings.setLength(buffer, 0);
		Strings.setLength(token, 0);
		components.clear();
		elements.clear();
		element = null;
		tag = null;
		started = false;
		releasePending = false;
		column = 0;
	}

	/** Reads a whole text. */
	public void parseInput(InputSource source, String text) {
		for (int i = 0; i < text.length(); i++)
			append(source, text.charAt(i));
	}

	public void read(InputSource source, String text) {
		parseInput(source, text);
	}

	/** Ends the segment still open at the end of the input. */
	public void finish() throws SshException {
		if (started)
			endSegment(lastPosition, true);
	}

	public void end() {
		finish();
	}

	public void flush() {
		finish();
	}

	/** Drops the segment being read: its text was read again by the parser itself. */
	public void endSegment() {
		begin();
	}

	public void append(InputSource source, char c) {
		lastPosition = source == null ? lastPosition : source;
		offset++;
		if (releasePending) {
			releasePending = false;
			appendChar(source, c);
		} else if (isSegmentEnd(c)) {
			endSegment(source, false);
		} else if (!started && (c == '\r' || c == '\n' || (c != 0 && c == delims.getSegmentSuffix()))) {
			// line ends and suffixes between segments
		} else if (isDelimiter(c)) {
			onDelimiter(c);
		} else {
			appendChar(source, c);
		}
	}

	/** Reads one character of EDI written as XML (or JSON); a segment it completes goes to the handler. */
	public void appendX12(InputSource source, char c, X12Format format) {
		lastPosition = source == null ? lastPosition : source;
		offset++;
		Segment s = format.read(c);
		if (s == null)
			return;
		segment = s;
		if (handler != null) {
			handler.onProgress(s);
			handler.onHeader(s);
		}
	}

	public void appendEdifact(InputSource source, char c, EdifactFormat format) {
		appendX12(source, c, format);
	}

	// ------------------------------------------------------------------
	// Hooks

	protected boolean isSegmentEnd(char c) {
		if (delims.getTerminator() == 0)
			return c == '\r' || c == '\n';
		return delims.isTerminator(c);
	}

	protected boolean isDelimiter(char c) {
		if (c == 0)
			return false;
		if (tag == null && c == delims.getPrefixChar())
			return true;
		return c == delims.getElementSeparator() || c == delims.getComponentSeparator()
				|| c == delims.getRepetitionChar() || delims.isReleaseCharacter(c);
	}

	protected void appendChar(InputSource row, char c) {
		addChar(c);
	}

	protected void addChar(char c) {
		if (!started) {
			started = true;
			segmentStart = offset - 1;
			lineCount++;
		}
		buffer.append(c);
		token.append(c);
		column++;
	}

	protected void endSegment(InputSource row, boolean last) {
		if (!started)
			return;
		if (tag == null)
			readTag();
		else
			closeElement();
		Segment s = new Segment(segmentStart, offset);
		s.setDefinition(section);
		s.setTag(tag);
		for (int i = 0; i < elements.size(); i++)
			s.addElement(elements.get(i));
		segment = s;
		section = null;
		begin();
		if (handler != null) {
			handler.onProgress(s);
			handler.onHeader(s);
		}
	}

	// ------------------------------------------------------------------
	// State

	public int getColumn() {
		return column;
	}

	/** Number of segments begun since the last reset. */
	public int getLineCount() {
		return lineCount;
	}

	/** The text of the segment being read. */
	public StringBuilder getBuffer() {
		return buffer;
	}

	private void onDelimiter(char c) {
		if (delims.isReleaseCharacter(c)) {
			releasePending = true;
			return;
		}
		if (!started) {
			started = true;
			segmentStart = offset - 1;
			lineCount++;
		}
		buffer.append(c);
		column++;
		if (tag == null) {
			readTag();
			openElement();
		} else if (c == delims.getElementSeparator() || c == delims.getPrefixChar()) {
			closeElement();
			openElement();
		} else if (c == delims.getComponentSeparator()) {
			components.add(token.toString());
			Strings.setLength(token, 0);
		} else if (c == delims.getRepetitionChar()) {
			closeRepetition();
			element.addRepeat();
		}
	}

	private void readTag() {
		tag = token.toString().trim();
		Strings.setLength(token, 0);
		if (handler != null)
			handler.onWarning(tag);
	}

	private void openElement() {
		element = new DataElement();
		element.setDelimited(true);
		elementStart = offset;
		int index = elements.size();
		if (section != null && index < section.getEntryCount())
			element.setDeclaration(section.getEntry(index));
	}

	private void closeElement() {
		if (element == null)
			return;
		closeRepetition();
		element.setRepeatIndex(0);
		element.setPosition(elementStart, offset - 1);
		elements.add(element);
		element = null;
	}

	/** Stores the text read for the current occurrence: a value, or its components. */
	private void closeRepetition() {
		components.add(token.toString());
		Strings.setLength(token, 0);
		AbstractDataSpec decl = element.getDeclaration();
		if (components.size() == 1 && (decl == null || !decl.isComposite())) {
			element.setValue(components.get(0));
		} else {
			StringBuilder joined = new StringBuilder();
			for (int i = 0; i < components.size(); i++) {
				if (i > 0)
					joined.append(delims.getComponentSeparator());
				joined.append(components.get(i));
			}
			if (decl == null || decl.isComposite()) {
				for (int i = 0; i < components.size(); i++) {
					SchemaNode n = new SchemaNode();
					n.setRawValue(components.get(i));
					element.addComponent(n);
				}
			}
			element.setValue(joined.toString());
		}
		components.clear();
	}
}
