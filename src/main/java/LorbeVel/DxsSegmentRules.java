package LorbeVel;

/**
 * The DEX/UCS format (direct store delivery): a transmission DXS ... DXE holding ST/SE
 * transaction sets without functional groups, X12 elements separated as the DXS header shows,
 * and each segment ended by a line end.
 */
class DxsSegmentRules extends FormatHandler {
	private final SegmentTable table = new SegmentTable();

	public DxsSegmentRules() {
		segmentNames = new String[] { "DXS", "", "ST", "SE", "", "DXE" };
	}

	@Override
	public int getFormatType() {
		return 7;
	}

	@Override
	public void configureDelimiters(DelimiterSet ds) {
		ds.setElementSeparator('*');
		ds.setComponentSeparator('>');
		ds.setSegmentTerminator('\0');
	}

	@Override
	public boolean hasGroups() {
		return false;
	}

	/** Reads a segment line; DXS gives the element separator (the character after its tag). */
	@Override
	public Segment parseSegment(InputSource source, String segmentData) throws SshException {
		String data = segmentData;
		while (data.length() > 0 && (data.charAt(0) == '\r' || data.charAt(0) == '\n'))
			data = data.substring(1);
		if (data.startsWith("DXS") && data.length() > 3) {
			DelimiterSet ds = new DelimiterSet();
			ds.copyFrom(getDelimiters());
			ds.setElementSeparator(data.charAt(3));
			setDelimiters(ds);
		}
		table.begin();
		table.setDelimiters(getDelimiters());
		table.setSection(null);
		table.parseInput(source, data);
		table.finish();
		return table.getSegment();
	}

	@Override
	public DataSection findSection(String tag) {
		return null;
	}

	/** ST01 */
	@Override
	public String getMessageName(Segment st) {
		return st.getElementCount() > 0 ? st.getElementValue(0) : "";
	}

	/** DXS04, the transmission control number. */
	@Override
	public String getInterchangeControlNumber(Segment dxs) {
		return dxs.getElementCount() > 3 ? dxs.getElementValue(3) : "";
	}

	/** ST02 */
	@Override
	public String getTransactionControlNumber(Segment st) {
		return st.getElementCount() > 1 ? st.getElementValue(1) : "";
	}

	/** DXE repeats the transmission control number first, then counts; SE counts first. */
	@Override
	public String getTrailerControlNumber(Segment trailer) {
		return isInterchangeTrailer(trailer.getTag()) ? trailer.getElementValue(0) : super.getTrailerControlNumber(trailer);
	}

	@Override
	public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
		trailer.setDefinition(null);
		trailer.setTag(segmentNames[5]);
		trailer.setElementValue(0, getInterchangeControlNumber(header));
		trailer.setElementValue(1, count);
	}
}
