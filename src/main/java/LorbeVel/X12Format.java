package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EDI written as XML: each segment an element &lt;TAG type="Segment"&gt; holding its data elements
 * (named by tag and position, as BEG03), a composite element &lt;NAME type="Composite"&gt; holding its
 * components; other elements (interchange, group, transaction set, loops) only contain segments.
 * The EDI format carried (X12 by default) gives the envelope tags, control numbers and message
 * names. The interchange header may carry the delimiters as Delimiters="..." (a service string
 * advice) for the EDI written from the XML.
 */
class X12Format extends FormatHandler {
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	private FormatHandler syntax;
	private final boolean repetition;
	private boolean repetitionSeparator = true;
	private boolean allowSpaceDelimiter;
	private boolean preserveWhitespace;
	private boolean formatting = true;
	private boolean outputDelimiters;
	private int commentMode = 2;
	private String agencyCode = "";
	private String schemaNamespace = "";
	private String ixMetaXml = "";
	private String gsMetaXml = "";
	private String txMetaXml = "";

	// markup being read
	private final StringBuilder text = new StringBuilder();
	private final StringBuilder tag = new StringBuilder();
	private boolean inTag;
	private Segment segment;
	private String compositeName;
	private final List<String> components = new ArrayList<String>();

	public X12Format(boolean repetition) {
		this.repetition = repetition;
		setSyntaxVersion(0);
	}

	@Override
	public int getFormatType() {
		return 2;
	}

	/** The trailers in markup are the input's own (IncludeFooters): a writer writes none itself. */
	@Override
	public boolean hasTransactionTrailer() {
		return false;
	}

	@Override
	public boolean hasInterchangeTrailer() {
		return false;
	}

	/** Carries the EDI format of a mode (0 X12, 1 EDIFACT, 3 TRADACOMS, 4 VDA). */
	public void setSyntaxVersion(int mode) {
		syntax = forSyntax(mode, repetition);
		segmentNames = syntax.segmentNames;
		reset();
	}

	@Override
	public FormatHandler getDelegate() {
		return syntax;
	}

	@Override
	public void configureDelimiters(DelimiterSet delims) {
		if (syntax != null)
			syntax.configureDelimiters(delims);
		if (!repetitionSeparator)
			delims.setRepetitionSeparator('\0');
	}

	@Override
	public void reset() {
		super.reset();
		Strings.setLength(text, 0);
		Strings.setLength(tag, 0);
		inTag = false;
		segment = null;
		compositeName = null;
		components.clear();
	}

	// ------------------------------------------------------------------
	// Settings

	public void setRepetitionSeparator(boolean value) {
		repetitionSeparator = value;
		if (!value)
			getDelimiters().setRepetitionSeparator('\0');
	}

	public void setAllowSpaceDelimiter(boolean value) {
		allowSpaceDelimiter = value;
	}

	@Override
	protected boolean isSpaceDelimiterAllowed() {
		return allowSpaceDelimiter;
	}

	public void setPreserveWhitespace(boolean value) {
		preserveWhitespace = value;
	}

	/** Whether blanks around element text are part of the value. */
	public boolean preservesLeadingWhitespace() {
		return preserveWhitespace;
	}

	/** Indents the XML and ends each element's line. */
	public void setFormatting(boolean value) {
		formatting = value;
	}

	/** 0 writes each element's description as a desc attribute, 1 as an XML comment, 2 not at all. */
	public void setCommentMode(int mode) {
		commentMode = mode;
	}

	public void setXmlCommentMode(int mode) {
		setCommentMode(mode);
	}

	/** The responsible agency code written into group headers (GS07). */
	public void setAgencyCode(String value) {
		agencyCode = value == null ? "" : value;
	}

	public void setSchemaNamespace(String value) {
		schemaNamespace = value == null ? "" : value;
	}

	/** Writes the delimiters into the interchange header element. */
	public void setOutputDelimiters(boolean value) {
		outputDelimiters = value;
	}

	/** XML written after the interchange header segment. */
	public void setIxMetaXml(String xml) {
		ixMetaXml = xml == null ? "" : xml;
	}

	/** XML written after each group header segment. */
	public void setGsMetaXml(String xml) {
		gsMetaXml = xml == null ? "" : xml;
	}

	/** XML written after each transaction header segment. */
	public void setTxMetaXml(String xml) {
		txMetaXml = xml == null ? "" : xml;
	}

	/** The delimiters read from the markup (or the defaults). */
	public DelimiterSet getEnvelopeDelimiters() {
		return getDelimiters();
	}

	/** The XML element name of a transaction set. */
	public static String tagName(TransactionSet set) {
		return Strings.toXmlName("TS_" + set.getTransactionSetCode());
	}

	// ------------------------------------------------------------------
	// The carried format

	@Override
	public DataSection findSection(String tag) {
		return syntax.findSection(tag);
	}

	@Override
	public String getMessageName(Segment header) {
		return syntax.getMessageName(header);
	}

	@Override
	public void parseElements(Segment segment) {
		syntax.parseElements(segment);
	}

	@Override
	public String getInterchangeControlNumber(Segment header) {
		return syntax.getInterchangeControlNumber(header);
	}

	@Override
	public String getGroupControlNumber(Segment header) {
		return syntax.getGroupControlNumber(header);
	}

	@Override
	public String getTransactionControlNumber(Segment header) {
		return syntax.getTransactionControlNumber(header);
	}

	@Override
	public void writeInterchangeHeader(Segment s) {
		syntax.writeInterchangeHeader(s);
	}

	@Override
	public void writeGroupHeader(Segment s) {
		syntax.writeGroupHeader(s);
		if (agencyCode.length() > 0 && syntax.getFormatType() == 0)
			s.setElementValue(6, agencyCode);
	}

	@Override
	public void writeTransactionHeader(TransactionSet set, String messageType, Segment s) {
		syntax.writeTransactionHeader(set, messageType, s);
	}

	@Override
	public void writeTransactionTrailer(TransactionSet set, Segment header, Segment trailer, int count) {
		syntax.writeTransactionTrailer(set, header, trailer, count);
	}

	@Override
	public void writeGroupTrailer(Segment header, Segment trailer, int count) {
		syntax.writeGroupTrailer(header, trailer, count);
	}

	@Override
	public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
		syntax.writeInterchangeTrailer(header, trailer, count);
	}

	// ------------------------------------------------------------------
	// Reading

	/** Reads markup up to a '&gt;'; the segment whose element it closes, or null. */
	@Override
	public Segment parseSegment(InputSource source, String markup) {
		Segment done = null;
		for (int i = 0; i < markup.length(); i++) {
			Segment s = read(markup.charAt(i));
			if (s != null)
				done = s;
		}
		return done;
	}

	/** Reads one character of markup; the segment it completes, or null. */
	public Segment read(char c) {
		if (!inTag) {
			if (c == '<') {
				inTag = true;
				Strings.setLength(tag, 0);
			} else {
				text.append(c);
			}
			return null;
		}
		if (c != '>' || !isTagComplete()) {
			tag.append(c);
			return null;
		}
		inTag = false;
		String t = tag.toString();
		String raw = text.toString();
		// line breaks and indentation around a value are layout, blanks padding a value are data
		boolean layout = !preserveWhitespace && (raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0);
		String value = StringUtils.decodeXml(layout ? raw.trim() : raw);
		Strings.setLength(text, 0);
		return onTag(t, value);
	}

	private boolean isTagComplete() {
		String t = tag.toString();
		if (t.startsWith("!--"))
			return t.endsWith("--");
		if (t.startsWith("![CDATA["))
			return t.endsWith("]]");
		int quotes = 0;
		for (int i = 0; i < t.length(); i++)
			if (t.charAt(i) == '"')
				quotes++;
		return quotes % 2 == 0;
	}

	private Segment onTag(String t, String value) {
		if (t.startsWith("?") || t.startsWith("!"))
			return null;
		if (t.startsWith("/")) {
			String name = t.substring(1).trim();
			if (segment == null)
				return null;
			if (compositeName != null) {
				if (name.equals(compositeName)) {
					addElement(compositeName, null);
					compositeName = null;
				} else {
					components.add(value);
				}
				return null;
			}
			if (name.equals(segment.getTag())) {
				Segment done = segment;
				segment = null;
				return done;
			}
			addElement(name, value);
			return null;
		}
		boolean empty = t.endsWith("/");
		if (empty)
			t = t.substring(0, t.length() - 1);
		int sp = indexOfSpace(t);
		String name = sp < 0 ? t : t.substring(0, sp);
		String type = "";
		Matcher m = ATTRIBUTE.matcher(sp < 0 ? "" : t.substring(sp));
		while (m.find()) {
			String v = StringUtils.decodeXml(m.group(3) != null ? m.group(3) : m.group(4));
			if (m.group(1).equals("type"))
				type = v;
			else if (m.group(1).equals("Delimiters"))
				setDelimiterText(v);
		}
		if (segment == null) {
			if (!type.equals("Segment"))
				return null;
			segment = new Segment();
			segment.setTag(name);
			if (empty) {
				Segment done = segment;
				segment = null;
				return done;
			}
		} else if (compositeName != null) {
			if (empty)
				components.add("");
		} else if (type.equals("Composite")) {
			compositeName = name;
			components.clear();
			if (empty) {
				addElement(name, null);
				compositeName = null;
			}
		} else if (empty) {
			addElement(name, "");
		}
		return null;
	}

	private static int indexOfSpace(String t) {
		for (int i = 0; i < t.length(); i++)
			if (Character.isWhitespace(t.charAt(i)))
				return i;
		return -1;
	}

	/**
	 * Adds an element (a value, or the components read when value is null) at the position its
	 * name gives (BEG03 is the third), or after the last; the same name again is a repetition.
	 */
	private void addElement(String name, String value) {
		DataElement last = segment.getLastElement();
		DataElement e;
		if (last != null && name.equals(last.getName())) {
			e = last;
			e.addRepeat();
		} else {
			int position = positionOf(name);
			while (position > segment.getElementCount() + 1) {
				DataElement filler = new DataElement();
				filler.setDelimited(true);
				segment.addElement(filler);
			}
			e = new DataElement();
			e.setName(name);
			e.setDelimited(true);
			segment.addElement(e);
		}
		if (value != null) {
			e.setValue(value);
		} else {
			StringBuilder joined = new StringBuilder();
			for (int i = 0; i < components.size(); i++) {
				SchemaNode n = new SchemaNode();
				n.setRawValue(components.get(i));
				e.addComponent(n);
				if (i > 0)
					joined.append(getDelimiters().getComponentSeparator());
				joined.append(components.get(i));
			}
			e.setValue(joined.toString());
			components.clear();
		}
	}

	private int positionOf(String name) {
		String t = segment.getTag();
		if (name.length() > t.length() && name.startsWith(t) && Strings.isNumeric(name.substring(t.length())))
			return Strings.toInt(name.substring(t.length()));
		return segment.getElementCount() + 1;
	}

	// ------------------------------------------------------------------
	// Writing

	/** An element's label, or the description its declaration gives. */
	static String description(DataElement e) {
		String label = e.getAltName();
		if (Strings.isEmpty(label) && e.getDeclaration() != null)
			label = e.getDeclaration().getComment();
		return label == null ? "" : label;
	}

	/** Writes a segment as XML; empty trailing elements only when includeEmpty. */
	public void render(Segment s, String eol, boolean includeEmpty, boolean expandQualifiers, StringBuilder sb) {
		String nl = formatting ? eol : "";
		String ind = nl.length() > 0 ? "  " : "";
		String tagName = Strings.toXmlName(s.getTag());
		sb.append('<').append(tagName).append(" type=\"Segment\"");
		if (isInterchangeHeader(s.getTag())) {
			if (schemaNamespace.length() > 0)
				sb.append(" xmlns=\"").append(StringUtils.escapeXml(schemaNamespace)).append('"');
			if (outputDelimiters)
				sb.append(" Delimiters=\"").append(StringUtils.escapeXml(getDelimiterText())).append('"');
		}
		sb.append('>').append(nl);
		int count = includeEmpty ? s.getElementCount() : s.countTrimmed();
		for (int i = 0; i < count; i++) {
			DataElement e = s.getElement(i);
			if (!includeEmpty && e.getCount() == 0)
				continue;
			String name = Strings.toXmlName(Strings.isEmpty(e.getName()) ? Strings.buildName(s.getTag(), i + 1) : e.getName());
			int reps = Math.max(1, e.getCount());
			for (int r = 0; r < reps; r++) {
				e.setRepeatIndex(r);
				String label = description(e);
				if (commentMode == 1 && !Strings.isEmpty(label))
					sb.append(ind).append("<!-- ").append(label.replace("--", "- -")).append(" -->").append(nl);
				String desc = commentMode == 0 ? " desc=\"" + StringUtils.escapeXml(label == null ? "" : label) + "\"" : "";
				sb.append(ind).append('<').append(name);
				if (e.getComponentCount() > 0) {
					sb.append(" type=\"Composite\"").append(desc).append('>').append(nl);
					for (int c = 0; c < e.getComponentCount(); c++) {
						SchemaNode comp = e.getComponent(c);
						AbstractDataSpec decl = comp.getDeclaration();
						String cname = Strings.toXmlName(decl != null && !Strings.isEmpty(decl.getName()) ? decl.getName() : Strings.buildName(name, c + 1));
						sb.append(ind).append(ind).append('<').append(cname).append('>');
						sb.append(StringUtils.escapeXml(comp.getRawValue()));
						sb.append("</").append(cname).append('>').append(nl);
					}
					sb.append(ind).append("</").append(name).append('>').append(nl);
				} else {
					sb.append(desc).append('>').append(StringUtils.escapeXml(e.getValue()));
					sb.append("</").append(name).append('>').append(nl);
				}
			}
			e.setRepeatIndex(0);
		}
		sb.append("</").append(tagName).append('>').append(eol);
		if (isInterchangeHeader(s.getTag()))
			sb.append(ixMetaXml);
		else if (isGroupHeader(s.getTag()))
			sb.append(gsMetaXml);
		else if (isTransactionHeader(s.getTag()))
			sb.append(txMetaXml);
	}
}
