package LorbeVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * EDI written as JSON: each segment a member "TAG" whose object holds its data elements under
 * their two-digit positions (after an optional prefix): a value, an array of components, or an
 * array of occurrences (each an array of components). Other objects (interchange, loops) only
 * contain segments. Like the XML format, the EDI format carried (EDIFACT by default) gives the
 * envelope tags, control numbers and message names.
 */
class EdifactFormat extends X12Format {
	/** The EDI syntax carried, as text. */
	public String version = "";

	private String elementPrefix = "";
	private DocumentReader document;
	private int taken;
	private boolean outputComments;
	private boolean formattingEnabled;

	// JSON being read
	private final List<Frame> frames = new ArrayList<Frame>();
	private final StringBuilder token = new StringBuilder();
	private boolean inString;
	private boolean escape;
	private int unicode = -1;
	private final StringBuilder unicodeDigits = new StringBuilder();
	private Segment done;

	/** An open object or array. */
	private static final class Frame {
		final boolean object;
		final String key;
		final Map<String, Object> members = new LinkedHashMap<String, Object>();
		final List<Object> items = new ArrayList<Object>();
		String pendingKey;
		boolean expectingKey;

		Frame(boolean object, String key) {
			this.object = object;
			this.key = key;
			this.expectingKey = object;
		}
	}

	public EdifactFormat() {
		super(false);
		setSyntaxVersion(1);
	}

	@Override
	public int getFormatType() {
		return 6;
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

	@Override
	public void setSyntaxVersion(int mode) {
		super.setSyntaxVersion(mode);
		version = String.valueOf(mode);
	}

	@Override
	public void reset() {
		super.reset();
		if (frames != null) {
			frames.clear();
			Strings.setLength(token, 0);
			inString = false;
			escape = false;
			unicode = -1;
		}
	}

	/** Put before each element's position in its key. */
	public void setElementPrefix(String prefix) {
		elementPrefix = prefix == null ? "" : prefix;
	}

	/** Writes each element's description as a member "_KEY". */
	public void setOutputComments(boolean value) {
		outputComments = value;
	}

	/** Indents the JSON and puts each element on its own line. */
	public void setFormattingEnabled(boolean value) {
		formattingEnabled = value;
	}

	// ------------------------------------------------------------------
	// Reading

	@Override
	public Segment read(char c) {
		done = null;
		if (inString) {
			readStringChar(c);
			return done;
		}
		switch (c) {
		case '"':
			endLiteral();
			inString = true;
			break;
		case '{':
		case '[':
			endLiteral();
			Frame parent = top();
			frames.add(new Frame(c == '{', parent != null && parent.object ? parent.pendingKey : null));
			break;
		case '}':
		case ']':
			endLiteral();
			if (!frames.isEmpty())
				close(frames.remove(frames.size() - 1));
			break;
		case ':':
			endLiteral();
			break;
		case ',':
			endLiteral();
			if (top() != null && top().object)
				top().expectingKey = true;
			break;
		default:
			if (Character.isWhitespace(c))
				endLiteral();
			else
				token.append(c);
		}
		return done;
	}

	private Frame top() {
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	private void readStringChar(char c) {
		if (unicode >= 0) {
			unicodeDigits.append(c);
			if (unicodeDigits.length() == 4) {
				token.append((char) Integer.parseInt(unicodeDigits.toString(), 16));
				Strings.setLength(unicodeDigits, 0);
				unicode = -1;
			}
		} else if (escape) {
			escape = false;
			switch (c) {
			case 'n': token.append('\n'); break;
			case 'r': token.append('\r'); break;
			case 't': token.append('\t'); break;
			case 'b': token.append('\b'); break;
			case 'f': token.append('\f'); break;
			case 'u': unicode = 0; break;
			default: token.append(c);
			}
		} else if (c == '\\') {
			escape = true;
		} else if (c == '"') {
			inString = false;
			String s = token.toString();
			Strings.setLength(token, 0);
			Frame f = top();
			if (f != null && f.object && f.expectingKey) {
				f.pendingKey = s;
				f.expectingKey = false;
			} else {
				add(s);
			}
		} else {
			token.append(c);
		}
	}

	private void endLiteral() {
		if (token.length() == 0)
			return;
		String s = token.toString();
		Strings.setLength(token, 0);
		add("null".equals(s) ? "" : s);
	}

	private void add(Object value) {
		Frame f = top();
		if (f == null)
			return;
		if (f.object)
			f.members.put(f.pendingKey == null ? "" : f.pendingKey, value);
		else
			f.items.add(value);
	}

	/** A closed object under a key, whose members are all element positions, is a segment. */
	private void close(Frame f) {
		if (!f.object) {
			add(f.items);
			return;
		}
		if (f.key != null && isSegment(f.members)) {
			done = toSegment(f.key, f.members);
			return;
		}
		add(f.members);
	}

	private boolean isSegment(Map<String, Object> members) {
		boolean any = false;
		for (Map.Entry<String, Object> m : members.entrySet()) {
			if (m.getKey().startsWith("_"))
				continue;
			if (position(m.getKey()) <= 0 || m.getValue() instanceof Map)
				return false;
			any = true;
		}
		return any;
	}

	private int position(String key) {
		if (!key.startsWith(elementPrefix))
			return 0;
		String digits = key.substring(elementPrefix.length());
		return Strings.isNumeric(digits) ? Strings.toInt(digits) : 0;
	}

	private Segment toSegment(String tag, Map<String, Object> members) {
		Segment s = new Segment();
		s.setTag(tag);
		for (Map.Entry<String, Object> m : members.entrySet()) {
			int position = m.getKey().startsWith("_") ? 0 : position(m.getKey());
			if (position <= 0)
				continue;
			while (s.getElementCount() < position - 1) {
				DataElement filler = new DataElement();
				filler.setDelimited(true);
				s.addElement(filler);
			}
			DataElement e = new DataElement();
			e.setName(Strings.buildName(tag, position));
			e.setDelimited(true);
			Object v = m.getValue();
			if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof List) {
				List<?> reps = (List<?>) v;
				for (int r = 0; r < reps.size(); r++) {
					if (r > 0)
						e.addRepeat();
					setOccurrence(e, reps.get(r));
				}
				e.setRepeatIndex(0);
			} else {
				setOccurrence(e, v);
			}
			s.addElement(e);
		}
		return s;
	}

	private void setOccurrence(DataElement e, Object v) {
		if (!(v instanceof List)) {
			e.setValue(v == null ? "" : v.toString());
			return;
		}
		List<?> comps = (List<?>) v;
		if (comps.size() == 1) {
			e.setValue(String.valueOf(comps.get(0)));
			return;
		}
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < comps.size(); i++) {
			SchemaNode n = new SchemaNode();
			n.setRawValue(String.valueOf(comps.get(i)));
			e.addComponent(n);
			if (i > 0)
				joined.append(getDelimiters().getComponentSeparator());
			joined.append(comps.get(i));
		}
		e.setValue(joined.toString());
	}

	// ------------------------------------------------------------------
	// Writing

	/**
	 * The document writer loops are written into: what it holds goes out before the next segment,
	 * so loops and segments keep their order.
	 */
	public void attach(DocumentReader doc) {
		if (doc != document) {
			document = doc;
			taken = 0;
		}
	}

	/** Writes a segment as a JSON object, after what the document writer took since the last one. */
	public void renderSegment(Segment s, boolean includeEmpty, boolean expandQualifiers, StringBuilder sb, DocumentReader doc) {
		if (doc != null) {
			attach(doc);
			String pending = doc.getOutput();
			sb.append(pending, taken, pending.length());
			taken = pending.length();
		}
		String nl = formattingEnabled ? "\n" : "";
		String ind = formattingEnabled ? "  " : "";
		sb.append('{').append(StringUtils.quoteJson(s.getTag())).append(":{").append(nl);
		int count = includeEmpty ? s.getElementCount() : s.countTrimmed();
		boolean first = true;
		for (int i = 0; i < count; i++) {
			DataElement e = s.getElement(i);
			if (!includeEmpty && e.getCount() == 0)
				continue;
			String key = elementPrefix + (i < 9 ? "0" : "") + (i + 1);
			if (outputComments && !Strings.isEmpty(description(e))) {
				sb.append(first ? "" : "," + nl).append(ind).append(StringUtils.quoteJson("_" + key)).append(':');
				sb.append(StringUtils.quoteJson(description(e)));
				first = false;
			}
			sb.append(first ? "" : "," + nl).append(ind).append(StringUtils.quoteJson(key)).append(':');
			first = false;
			int reps = e.getCount();
			if (reps > 1) {
				sb.append('[');
				for (int r = 0; r < reps; r++) {
					e.setRepeatIndex(r);
					sb.append(r > 0 ? "," : "");
					appendComponents(e, sb, true);
				}
				sb.append(']');
				e.setRepeatIndex(0);
			} else {
				appendComponents(e, sb, false);
			}
		}
		sb.append(nl).append("}}").append(nl);
	}

	private static void appendComponents(DataElement e, StringBuilder sb, boolean asArray) {
		if (e.getComponentCount() == 0) {
			if (asArray)
				sb.append('[').append(StringUtils.quoteJson(e.getValue())).append(']');
			else
				sb.append(StringUtils.quoteJson(e.getValue()));
			return;
		}
		sb.append('[');
		for (int c = 0; c < e.getComponentCount(); c++)
			sb.append(c > 0 ? "," : "").append(StringUtils.quoteJson(e.getComponent(c).getRawValue()));
		sb.append(']');
	}
}
