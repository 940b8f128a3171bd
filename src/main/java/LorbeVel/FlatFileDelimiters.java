package LorbeVel;

/**
 * The HL7 v2 format: segments ended by a carriage return, file (FHS/FTS), batch (BHS/BTS) and
 * message (MSH) headers, whose field separator follows the tag and whose encoding characters
 * (component, repetition, escape) are their first field.
 */
class FlatFileDelimiters extends FormatHandler {
	private final SegmentTable table = new SegmentTable();

	public FlatFileDelimiters() {
		segmentNames = new String[] { "FHS", "BHS", "MSH", "", "BTS", "FTS" };
	}

	@Override
	public int getFormatType() {
		return 5;
	}

	@Override
	public void configureDelimiters(DelimiterSet ds) {
		ds.setElementSeparator('|');
		ds.setComponentSeparator('^');
		ds.setRepetitionSeparator('~');
		ds.setReleaseChar('\\');
		ds.setSegmentTerminator('\r');
	}

	/** A header (FHS, BHS, MSH) declares the delimiters of what follows. */
	private static boolean isHeader(String data) {
		return data.startsWith("MSH") || data.startsWith("FHS") || data.startsWith("BHS");
	}

	@Override
	public Segment parseSegment(InputSource source, String segmentData) throws SshException {
		String data = segmentData;
		while (data.length() > 0 && (data.charAt(0) == '\n' || data.charAt(0) == '\r'))
			data = data.substring(1);
		DelimiterSet ds = new DelimiterSet();
		ds.copyFrom(getDelimiters());
		if (isHeader(data) && data.length() > 4) {
			char separator = data.charAt(3);
			int end = data.indexOf(separator, 4);
			String encoding = end < 0 ? data.substring(4) : data.substring(4, end);
			ds.setElementSeparator(separator);
			ds.setComponentSeparator(encoding.length() > 0 ? encoding.charAt(0) : '\0');
			ds.setRepetitionSeparator(encoding.length() > 1 ? encoding.charAt(1) : '\0');
			ds.setReleaseChar(encoding.length() > 2 ? encoding.charAt(2) : '\0');
			setDelimiters(ds);
			// the encoding characters are read as they are
			DelimiterSet plain = new DelimiterSet();
			plain.setElementSeparator(separator);
			plain.setSegmentTerminator(ds.getTerminator());
			ds = plain;
		}
		table.begin();
		table.setDelimiters(ds);
		table.setSection(null);
		table.parseInput(source, data);
		table.finish();
		return table.getSegment();
	}

	@Override
	public DataSection findSection(String tag) {
		return null;
	}

	/** MSH-9: the message type and trigger event, as ADT_A01. */
	@Override
	public String getMessageName(Segment msh) {
		if (msh.getElementCount() < 8)
			return "";
		String[] parts = Strings.isEmpty(msh.getElementValue(7)) ? new String[0]
				: msh.getElementValue(7).split(java.util.regex.Pattern.quote(String.valueOf(getDelimiters().getComponentSeparator())));
		if (parts.length == 0)
			return "";
		return parts.length > 1 && parts[1].length() > 0 ? parts[0] + "_" + parts[1] : parts[0];
	}

	/** FHS-11 */
	@Override
	public String getInterchangeControlNumber(Segment fhs) {
		return fhs.getElementCount() > 9 ? fhs.getElementValue(9) : "";
	}

	/** BHS-11 */
	@Override
	public String getGroupControlNumber(Segment bhs) {
		return bhs.getElementCount() > 9 ? bhs.getElementValue(9) : "";
	}

	/** MSH-10 */
	@Override
	public String getTransactionControlNumber(Segment msh) {
		return msh.getElementCount() > 8 ? msh.getElementValue(8) : "";
	}

	/** Trailers (BTS, FTS) carry counts, not control numbers. */
	@Override
	public boolean validatesControlNumbers() {
		return false;
	}

	@Override
	public void writeGroupTrailer(Segment header, Segment trailer, int count) {
		trailer.setDefinition(null);
		trailer.setTag(segmentNames[4]);
		trailer.setElementValue(0, count);
	}

	@Override
	public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
		trailer.setDefinition(null);
		trailer.setTag(segmentNames[5]);
		trailer.setElementValue(0, count);
	}
}
