package LorbeVel;

/**
 * The UN/EDIFACT format: UNB/UNG/UNH/UNT/UNE/UNZ envelopes, delimiters from the UNA service
 * string advice or the defaults (: + . ? * '), the syntax version from UNB, the message type
 * and version from UNH.
 */
class DefaultDelimiters extends FormatHandler {
	private final SegmentTable table = new SegmentTable();
	private final DataSection unb = new DataSection();
	private final DataSection ung = new DataSection();
	private final DataSection une = new DataSection();
	private final DataSection unz = new DataSection();
	private String syntaxVersion = "";
	private String agency = "";

	public DefaultDelimiters() {
		segmentNames = new String[] { "UNB", "UNG", "UNH", "UNT", "UNE", "UNZ" };
		define("UNB", unb);
		define("UNG", ung);
		define("UNE", une);
		define("UNZ", unz);
	}

	@Override
	public int getFormatType() {
		return 1;
	}

	@Override
	public void configureDelimiters(DelimiterSet ds) {
		ds.setComponentSeparator(':');
		ds.setElementSeparator('+');
		ds.setDecimalMark('.');
		ds.setReleaseChar('?');
		ds.setRepetitionSeparator('*');
		ds.setSegmentTerminator('\'');
	}

	@Override
	public void reset() {
		super.reset();
		syntaxVersion = "";
	}

	/** The UNA service string advice. */
	@Override
	public String getHeaderText() {
		return "UNA" + getDelimiterText();
	}

	public String getSyntaxVersion() {
		return syntaxVersion;
	}

	public void setSyntaxVersion(String value) {
		syntaxVersion = value == null ? "" : value;
	}

	/** The controlling agency written into UNH (e.g. UN). */
	public void setAgency(String value) {
		agency = value == null ? "" : value;
	}

	/**
	 * Reads UNA (its delimiters; no segment results) or UNB (the interchange header, whose syntax
	 * identifier gives the syntax version).
	 */
	@Override
	public Segment parseSegment(InputSource source, String segmentData) throws SshException {
		String data = segmentData.trim();
		if (data.startsWith("UNA")) {
			if (data.length() < 9)
				throw new ParseException(1003, "UNA segment is too short.");
			setDelimiterText(data.substring(3, 9));
			return null;
		}
		int end = data.indexOf(getDelimiters().getElementSeparator());
		String tag = end < 0 ? data : data.substring(0, end);
		table.begin();
		table.setDelimiters(getDelimiters());
		table.setSection(findSection(tag));
		table.parseInput(source, segmentData);
		table.finish();
		Segment segment = table.getSegment();
		if (segment != null && isInterchangeHeader(segment.getTag()) && segment.getElementCount() > 0) {
			DataElement syntax = segment.getElement(0);
			if (syntax.getComponentCount() > 1)
				setSyntaxVersion(syntax.getComponent(1).getRawValue());
		}
		return segment;
	}

	@Override
	public DataSection findSection(String tag) {
		if ("UNB".equals(tag))
			return unb;
		if ("UNG".equals(tag))
			return ung;
		if ("UNE".equals(tag))
			return une;
		if ("UNZ".equals(tag))
			return unz;
		return null;
	}

	/** UNH: the message type, first component of its second element. */
	@Override
	public String getMessageName(Segment header) {
		if (header.getElementCount() < 2)
			return "";
		DataElement id = header.getElement(1);
		return id.getComponentCount() > 0 ? id.getComponent(0).getRawValue() : id.getValue();
	}

	/** UNH sets the message version (version and release, e.g. D96A); UNT clears it. */
	@Override
	public void parseElements(Segment segment) {
		if (isTransactionHeader(segment.getTag()) && segment.getElementCount() > 1) {
			DataElement id = segment.getElement(1);
			if (id.getComponentCount() > 2)
				setVersion(id.getComponent(1).getRawValue() + id.getComponent(2).getRawValue());
		} else if (isTransactionTrailer(segment.getTag())) {
			setVersion("");
		}
	}

	@Override
	public String getInterchangeControlNumber(Segment unb) {
		return unb.getElementValue(4);
	}

	@Override
	public String getGroupControlNumber(Segment ung) {
		return ung.getElementValue(4);
	}

	@Override
	public String getTransactionControlNumber(Segment unh) {
		return unh.getElementValue(0);
	}

	/** UNB with the syntax version as the second component of the syntax identifier. */
	@Override
	public void writeInterchangeHeader(Segment s) {
		super.writeInterchangeHeader(s);
		if (syntaxVersion.length() > 0)
			s.setComponentValue(0, 1, syntaxVersion);
	}

	/** UNH with the message type and the controlling agency in its message identifier. */
	@Override
	public void writeTransactionHeader(TransactionSet set, String messageType, Segment s) {
		if (set != null && set.getDefinition(0) != null)
			s.setDefinition(set.getDefinition(0));
		else
			s.setTag("UNH");
		s.setComponentValue(1, 0, messageType);
		if (agency.length() > 0)
			s.setComponentValue(1, 3, agency);
	}

	private void define(String tag, DataSection table) {
		((ElementTableImpl) table).setName(tag);
		table.setText(tag);
		if ("UNB".equals(tag)) {
			table.addFlaggedNamed("S001", false, "Syntax identifier");
			table.getRecord(0).addNamedItem(1, 4, 4, false, "Syntax identifier");
			table.getRecord(0).addNamedItem(4, 1, 1, false, "Syntax version number");
			table.addFlaggedNamed("S002", false, "Interchange sender");
			table.getRecord(1).addNamedItem(3, 1, 35, false, "Interchange sender identification");
			table.getRecord(1).addNamedItem(3, 1, 4, true, "Identification code qualifier");
			table.getRecord(1).addNamedItem(3, 1, 14, true, "Interchange sender internal identification");
			table.addFlaggedNamed("S003", false, "Interchange recipient");
			table.getRecord(2).addNamedItem(3, 1, 35, false, "Interchange recipient identification");
			table.getRecord(2).addNamedItem(3, 1, 4, true, "Identification code qualifier");
			table.getRecord(2).addNamedItem(3, 1, 14, true, "Interchange recipient internal identification");
			table.addFlaggedNamed("S004", false, "Date and time of preparation");
			table.getRecord(3).addNamedItem(4, 6, 8, false, "Date");
			table.getRecord(3).addNamedItem(4, 4, 4, false, "Time");
			table.addSizedFlaggedNamed("0020", 3, 1, 14, false, "Interchange control reference");
			table.addFlaggedNamed("S005", true, "Recipient reference/password details");
			table.getRecord(5).addNamedItem(3, 1, 14, false, "Recipient reference/password");
			table.getRecord(5).addNamedItem(3, 2, 2, true, "Recipient reference/password qualifier");
			table.addSizedFlaggedNamed("0026", 3, 1, 14, true, "Application reference");
			table.addSizedFlaggedNamed("0029", 1, 1, 1, true, "Processing priority code");
			table.addSizedFlaggedNamed("0031", 4, 1, 1, true, "Acknowledgement request");
			table.addSizedFlaggedNamed("0032", 3, 1, 35, true, "Interchange agreement identifier");
			table.addSizedFlaggedNamed("0035", 4, 1, 1, true, "Test indicator");
		} else if ("UNG".equals(tag)) {
			table.addSizedFlaggedNamed("0038", 3, 1, 6, false, "Message group identification");
			table.addFlaggedNamed("S006", false, "Application sender identification");
			table.getRecord(1).addNamedItem(3, 1, 35, false, "Application sender identification");
			table.getRecord(1).addNamedItem(3, 1, 4, true, "Identification code qualifier");
			table.addFlaggedNamed("S007", false, "Application recipient identification");
			table.getRecord(2).addNamedItem(3, 1, 35, false, "Application recipient identification");
			table.getRecord(2).addNamedItem(3, 1, 4, true, "Identification code qualifier");
			table.addFlaggedNamed("S004", false, "Date and time of preparation");
			table.getRecord(3).addNamedItem(4, 6, 8, false, "Date");
			table.getRecord(3).addNamedItem(4, 4, 4, false, "Time");
			table.addSizedFlaggedNamed("0048", 3, 1, 14, false, "Group reference number");
			table.addSizedFlaggedNamed("0051", 3, 1, 2, false, "Controlling agency");
			table.addFlaggedNamed("S008", false, "Message version");
			table.getRecord(6).addNamedItem(3, 1, 3, false, "Message version number");
			table.getRecord(6).addNamedItem(3, 1, 3, false, "Message release number");
			table.getRecord(6).addNamedItem(3, 1, 6, true, "Association assigned code");
			table.addSizedFlaggedNamed("0058", 3, 1, 14, true, "Application password");
		} else if ("UNE".equals(tag)) {
			table.addSizedFlaggedNamed("0060", 4, 1, 6, false, "Number of messages");
			table.addSizedFlaggedNamed("0048", 3, 1, 14, false, "Group reference number");
		} else if ("UNZ".equals(tag)) {
			table.addSizedFlaggedNamed("0036", 4, 1, 6, false, "Interchange control count");
			table.addSizedFlaggedNamed("0020", 3, 1, 14, false, "Interchange control reference");
		}
	}
}
