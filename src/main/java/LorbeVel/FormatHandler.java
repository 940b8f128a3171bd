package LorbeVel;

/**
 * The base of every EDI format (X12, EDIFACT, TRADACOMS, ...): its delimiters, the tags of its
 * envelope segments (interchange, group and transaction headers and trailers), the version in
 * effect, and the hooks a format fills in to read its header segment, name a message and build or
 * check its envelope segments. A format reading its own records (through a LineWrapper) is the
 * handler of that reader: each record read is completed with parseElements.
 */
abstract class FormatHandler implements ResponseHandler2 {
	/**
	 * Envelope tags: interchange header, group header, transaction header, transaction trailer,
	 * group trailer, interchange trailer. "" marks a segment the format does not write.
	 */
	protected String[] segmentNames = new String[] { "", "", "", "", "", "" };

	private final DelimiterSet delimiters = new DelimiterSet();
	private String version = "";
	private String lastValue = "";
	private boolean versionFlag;
	private boolean checkQualifiers;
	/** Whether code values are given with their descriptions (as Code and Value). */
	private boolean expandQualifiers;

	protected FormatHandler() {
		configureDelimiters(delimiters);
	}

	// ------------------------------------------------------------------
	// Hooks every format provides

	/** 0 X12, 1 EDIFACT, 2 EDI as XML, 3 TRADACOMS, 4 VDA, 5 HL7, 6 EDI as JSON, 7 fixed records. */
	public abstract int getFormatType();

	/** Puts the format's default delimiters into the set. */
	public abstract void configureDelimiters(DelimiterSet delims);

	/** Reads the header segment that starts an interchange and takes the delimiters it declares. */
	public abstract Segment parseSegment(InputSource source, String segmentData) throws SshException;

	/** The definition of an envelope segment, or null when the tag is not one. */
	public abstract DataSection findSection(String tag);

	/** The message (transaction set) name a transaction header carries. */
	public abstract String getMessageName(Segment header);

	/** Checks or completes a segment once its definition is applied; nothing to do by default. */
	public void parseElements(Segment segment) {
	}

	// ------------------------------------------------------------------
	// Delimiters

	public void applyTo(DelimiterSet delims) {
		configureDelimiters(delims);
	}

	public DelimiterSet getDelimiters() {
		return delimiters;
	}

	public DelimiterSet getFormatDelimiters() {
		return getDelimiters();
	}

	/** Takes the delimiters to read and write with. */
	public void setDelimiters(DelimiterSet delims) {
		delimiters.copyFrom(delims);
	}

	public DataSection getSection(String tag) {
		return findSection(tag);
	}

	public void applyDelimiters(DelimiterSet delims) {
		setDelimiters(delims);
	}

	/**
	 * The delimiters as the six characters of a service string advice: component, element,
	 * decimal mark, release, repetition, terminator; a blank where there is none.
	 */
	public String getDelimiterText() {
		DelimiterSet ds = getDelimiters();
		StringBuilder sb = new StringBuilder();
		sb.append(orBlank(ds.getComponentSeparator()));
		sb.append(orBlank(ds.getElementSeparator()));
		sb.append(ds.getDataSeparator() == 0 ? '.' : ds.getDataSeparator());
		sb.append(orBlank(ds.getReleaseChar()));
		sb.append(orBlank(ds.getRepetitionChar()));
		sb.append(orBlank(ds.getTerminator()));
		return sb.toString();
	}

	/** Takes the delimiters from the six characters of a service string advice. */
	public void setDelimiterText(String text) {
		if (text == null || text.length() < 6)
			return;
		DelimiterSet ds = new DelimiterSet();
		ds.copyFrom(getDelimiters());
		ds.setComponentSeparator(orNone(text.charAt(0)));
		ds.setElementSeparator(orNone(text.charAt(1)));
		ds.setDecimalMark(text.charAt(2));
		ds.setReleaseChar(orNone(text.charAt(3)));
		ds.setRepetitionSeparator(orNone(text.charAt(4)));
		ds.setSegmentTerminator(orNone(text.charAt(5)));
		setDelimiters(ds);
	}

	/** Whether a blank in a delimiter text is a delimiter rather than none. */
	protected boolean isSpaceDelimiterAllowed() {
		return false;
	}

	private static char orBlank(char c) {
		return c == 0 ? ' ' : c;
	}

	private char orNone(char c) {
		return c == ' ' && !isSpaceDelimiterAllowed() ? '\0' : c;
	}

	/** Back to the format's default delimiters and no version. */
	public void reset() {
		delimiters.reset();
		configureDelimiters(delimiters);
		version = "";
	}

	/** The document is over: the version of its messages no longer applies. */
	public void endDocument() {
		version = "";
	}

	// ------------------------------------------------------------------
	// Version

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		version = value == null ? "" : value;
	}

	public String getGroupVersion() {
		return getVersion();
	}

	public void setGroupVersion(String value) {
		setVersion(value);
	}

	public void setMessageVersion(String value) {
		setVersion(value);
	}

	public String getDefaultVersion() {
		return "";
	}

	/** Whether envelope definitions carry the version 4010 error descriptions. */
	public boolean isVersionFlag() {
		return versionFlag;
	}

	public void setVersion4010(boolean flag) {
		versionFlag = flag;
	}

	public boolean isVersion4010OrLater() {
		return false;
	}

	public boolean isCheckQualifiers() {
		return checkQualifiers;
	}

	public void setCheckQualifiers(boolean value) {
		checkQualifiers = value;
	}

	public void setExpandQualifiers(boolean value) {
		expandQualifiers = value;
	}

	// ------------------------------------------------------------------
	// Envelope tags

	private boolean isTag(String tag, int slot) {
		return Strings.equal(tag == null ? "" : tag, segmentNames[slot]);
	}

	public boolean isInterchangeHeader(String tag) {
		return isTag(tag, 0);
	}

	public boolean isGroupHeader(String tag) {
		return isTag(tag, 1);
	}

	public boolean isTransactionHeader(String tag) {
		return isTag(tag, 2);
	}

	public boolean isTransactionTrailer(String tag) {
		return isTag(tag, 3);
	}

	public boolean isGroupTrailer(String tag) {
		return isTag(tag, 4);
	}

	public boolean isInterchangeTrailer(String tag) {
		return isTag(tag, 5);
	}

	public boolean isInterchangeTag(String tag) {
		return isInterchangeHeader(tag);
	}

	public boolean isGroupTag(String tag) {
		return isGroupHeader(tag);
	}

	public boolean isTransactionTag(String tag) {
		return isTransactionHeader(tag);
	}

	public boolean hasExplicitHeader() {
		return segmentNames[0].length() > 0;
	}

	public boolean hasExplicitTransactionHeader() {
		return segmentNames[2].length() > 0;
	}

	public boolean hasExplicitTransactionTrailer() {
		return segmentNames[3].length() > 0;
	}

	public boolean hasExplicitTrailer() {
		return segmentNames[5].length() > 0;
	}

	public boolean hasInterchangeHeader() {
		return hasExplicitHeader();
	}

	public boolean hasTransactionHeader() {
		return hasExplicitTransactionHeader();
	}

	public boolean hasTransactionTrailer() {
		return hasExplicitTransactionTrailer();
	}

	public boolean hasInterchangeTrailer() {
		return hasExplicitTrailer();
	}

	/** Tags given to envelope segments the parser builds when the input has none. */
	public String getImplicitHeaderTag() {
		return segmentNames[0];
	}

	public String getImplicitTransactionHeaderTag() {
		return segmentNames[2];
	}

	public String getImplicitTransactionTrailerTag() {
		return segmentNames[3];
	}

	public String getImplicitTrailerTag() {
		return segmentNames[5];
	}

	/** The envelope tags a translation writes: interchange header, group header and trailer. */
	public String getInterchangeTag() {
		return segmentNames[0];
	}

	public String getGroupStartTag() {
		return segmentNames[1];
	}

	public String getGroupEndTag() {
		return segmentNames[4];
	}

	/** Trailer segments, left out of a translation that includes no footers. */
	public boolean isExcluded(String tag) {
		return isTransactionTrailer(tag) || isGroupTrailer(tag) || isInterchangeTrailer(tag);
	}

	/** Whether a closing segment is written as data: the writer writes this format's own trailers itself. */
	public boolean shouldEmit(Segment segment) {
		return !isExcluded(segment.getTag());
	}

	/** Whether envelope segments are written out: the format has an interchange header. */
	public boolean isEmitting() {
		return hasExplicitHeader();
	}

	/** Whether an interchange ends with a trailer segment of its own. */
	public boolean hasPendingSegment() {
		return hasExplicitTrailer();
	}

	/** Whether a transaction header segment is written with its elements. */
	public boolean hasPendingElements() {
		return hasExplicitTransactionHeader();
	}

	/** Whether a transaction ends with a trailer segment of its own. */
	public boolean isGroupEnd() {
		return hasExplicitTransactionTrailer();
	}

	/** The standard's name. */
	public String getName() {
		switch (getFormatType()) {
		case 0:
			return "X12";
		case 1:
			return "EDIFACT";
		case 2:
			return "XML";
		case 3:
			return "TRADACOMS";
		case 4:
			return "VDA";
		case 5:
			return "HL7";
		case 6:
			return "JSON";
		default:
			return "Fixed";
		}
	}

	// ------------------------------------------------------------------
	// Format traits (overridden where a format lacks one)

	public boolean hasGroups() {
		return true;
	}

	public boolean usesGroups() {
		return hasGroups();
	}

	public boolean hasComponents() {
		return true;
	}

	public boolean hasRepetitions() {
		return true;
	}

	public boolean supportsRepetition() {
		return hasRepetitions();
	}

	public boolean hasReleaseChar() {
		return true;
	}

	public boolean requiresTrailerCounts() {
		return true;
	}

	public boolean validatesControlNumbers() {
		return true;
	}

	public boolean verifiesControlNumbers() {
		return validatesControlNumbers();
	}

	/** Interchange, group and transaction. */
	public int getEnvelopeLevels() {
		return 3;
	}

	/** The EDI format a markup format carries, or null when the format is EDI itself. */
	public FormatHandler getDelegate() {
		return null;
	}

	public FormatHandler getParent() {
		return getDelegate();
	}

	/** A new handler of the EDI format of a mode (0 X12, 1 EDIFACT, 3 TRADACOMS, 4 VDA, 5 HL7). */
	protected static FormatHandler forSyntax(int mode, boolean repetition) {
		switch (mode) {
		case 0:
			return new InterchangeHandler(repetition);
		case 1:
			return new DefaultDelimiters();
		case 3:
			return new BatchSegmentSyntax();
		case 4:
			return new X12Envelope();
		case 5:
			return new FlatFileDelimiters();
		default:
			throw new ParseException(1010, "EDI syntax " + mode + " is not supported in markup.");
		}
	}

	/** Number of record definitions a schema gave the format; envelope formats have none. */
	public int getDefinitionCount() {
		return 0;
	}

	/** Text written before each segment. */
	public String getSegmentPrefix() {
		return "";
	}

	/** Text written after each segment terminator. */
	public String getSegmentSuffix() {
		return "";
	}

	public int getSuffixLength() {
		return getSegmentSuffix().length();
	}

	/** Text written once before the first interchange (a service string advice); none by default. */
	public String getHeaderText() {
		return "";
	}

	// ------------------------------------------------------------------
	// Control numbers and parties

	public String getInterchangeControlNumber(Segment header) {
		return "";
	}

	public String getGroupControlNumber(Segment header) {
		return "";
	}

	public String getTransactionControlNumber(Segment header) {
		return "";
	}

	/** The control number a trailer repeats: its second element. */
	public String getTrailerControlNumber(Segment trailer) {
		return trailer.getElementValue(1);
	}

	public String getSenderId(Segment header) {
		return "";
	}

	public String getReceiverId(Segment header) {
		return "";
	}

	public String getSenderCode(Segment header) {
		return getSenderId(header);
	}

	public String getReceiverCode(Segment header) {
		return getReceiverId(header);
	}

	public String getSyntaxId(Segment header) {
		return "";
	}

	public String getReference(Segment header) {
		return "";
	}

	/** The control numbers a translation reports for each envelope segment. */
	public String formatHeader(Segment interchangeHeader) {
		return getInterchangeControlNumber(interchangeHeader);
	}

	public String formatControl(Segment groupHeader) {
		return getGroupControlNumber(groupHeader);
	}

	public String formatStart(Segment transactionHeader) {
		return getMessageName(transactionHeader);
	}

	/** The transaction control number, kept as the last value formatted. */
	public String formatValue(Segment transactionHeader) {
		lastValue = getTransactionControlNumber(transactionHeader);
		return lastValue;
	}

	/** A trailer's control number; a ParseException when it has none. */
	public String formatEnd(Segment trailer) {
		return getTrailerControlNumber(trailer);
	}

	public String getLastValue() {
		return lastValue;
	}

	public void setLastValue(String value) {
		lastValue = value == null ? "" : value;
	}

	/** Throws when a header has no control number; formats without control numbers check nothing. */
	public void validateControlNumber(Segment segment) {
	}

	// ------------------------------------------------------------------
	// Writing

	/** Starts writing an interchange of a version (as 004010): group headers carry it. */
	public void beginInterchange(String version) {
		setVersion(version);
	}

	/**
	 * An envelope header a writer wrote: the format takes what it declares (as a group version), as
	 * when reading it. Its checks are left to the writer, which validates segments by its severity.
	 */
	public void registerControlSegment(Segment header) {
		try {
			parseElements(header);
		} catch (ParseException e) {
			// reported by the writer's own validation
		}
	}

	// ------------------------------------------------------------------
	// Envelope segments written or built by the parser

	private void define(Segment s, int slot) {
		s.setDefinition(findSection(segmentNames[slot]));
		if (s.getTag() == null)
			s.setTag(segmentNames[slot]);
	}

	public void writeInterchangeHeader(Segment s) {
		define(s, 0);
	}

	public void writeGroupHeader(Segment s) {
		define(s, 1);
	}

	public void writeTransactionHeader(TransactionSet set, String messageType, Segment s) {
		define(s, 2);
		s.setElementValue(0, messageType);
	}

	/** Fills a trailer: the count of what it closes, then the header's control number. */
	private void writeTrailer(int slot, Segment trailer, String controlNumber, int count) {
		define(trailer, slot);
		trailer.setElementValue(0, count);
		if (!Strings.isEmpty(controlNumber))
			trailer.setElementValue(1, controlNumber);
	}

	public void writeTransactionTrailer(TransactionSet set, Segment header, Segment trailer, int count) {
		writeTrailer(3, trailer, getTransactionControlNumber(header), count);
	}

	public void writeGroupTrailer(Segment header, Segment trailer, int count) {
		writeTrailer(4, trailer, getGroupControlNumber(header), count);
	}

	public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
		writeTrailer(5, trailer, getInterchangeControlNumber(header), count);
	}

	// ------------------------------------------------------------------
	// Records read by the format itself

	/** The fixed length of a record line, 0 when records are not of fixed length. */
	public int getLineLength() {
		return 0;
	}

	/** Sees the first characters of a record (its record type); formats without record types ignore them. */
	public void handleSegment(StringBuilder recordStart) {
	}

	@Override
	public void onHeader(Segment record) {
		parseElements(record);
	}

	/** Envelope, loop and progress events do not concern a format reading records. */
	@Override
	public void onStart(Segment segment) {
	}

	@Override
	public void onSuccess(Segment segment) {
	}

	@Override
	public void onFailure(Segment segment) {
	}

	@Override
	public void onCancel(Segment segment) {
	}

	@Override
	public void onRetry(Segment segment) {
	}

	@Override
	public void onComplete(Segment segment) {
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onWarning(String tag) {
	}

	@Override
	public void onProgress(Segment segment) {
	}

	@Override
	public void onEvent(FormatHandler handler, String source) {
	}

	// ------------------------------------------------------------------
	// Values

	/**
	 * Writes a value, padded to the declared least length (numbers with leading zeros, text with
	 * trailing blanks) and with every delimiter in it escaped by the release character.
	 */
	public static void appendValue(ElementDefinition decl, String value, DelimiterSet df, StringBuilder b) {
		if (value == null)
			value = "";
		int missing = decl == null ? 0 : decl.getMinLength() - value.length();
		if (missing > 0 && decl.getDataType() == 4)
			pad(missing, '0', b);
		char release = df == null ? 0 : df.getReleaseChar();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (release != 0 && (c == release || c == df.getElementSeparator() || c == df.getComponentSeparator()
					|| c == df.getRepetitionChar() || c == df.getTerminator()) && c != 0)
				b.append(release);
			b.append(c);
		}
		if (missing > 0 && decl.getDataType() != 4)
			pad(missing, ' ', b);
	}

	protected static void pad(int count, char c, StringBuilder b) {
		for (int i = 0; i < count; i++)
			b.append(c);
	}
}
