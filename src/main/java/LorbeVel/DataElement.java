package LorbeVel;

import java.util.Vector;

/**
 * One data element of an EDI segment: its occurrences (repetitions), each a value node that holds
 * the element's raw text or, for a composite element, its components; its schema declaration, and
 * where it was found in the input.
 */
class DataElement {
	private String name = "";
	private AbstractDataSpec declaration;
	private final Vector<SchemaNode> repeats = new Vector<SchemaNode>();
	private int repeatIndex;
	private int startPos;
	private int endPos;
	private boolean delimited;

	public DataElement() {
		repeats.add(new SchemaNode());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** The declared label of the element (the schema id that UseSchemaId writes), or "" without a declaration. */
	public String getAltName() {
		return declaration == null ? "" : declaration.getLabel();
	}

	public String getTag() {
		return getName();
	}

	public String getId() {
		return getName();
	}

	public AbstractDataSpec getDeclaration() {
		return declaration;
	}

	public AbstractDataSpec getDefinition() {
		return getDeclaration();
	}

	/**
	 * Binds the element and every occurrence to the declaration; an unnamed element takes its name,
	 * and a composite given as one value has that value as its first component.
	 */
	public void setDeclaration(AbstractDataSpec d) {
		declaration = d;
		if (d != null && Strings.isEmpty(name))
			name = d.getName();
		for (int i = 0; i < repeats.size(); i++) {
			SchemaNode n = repeats.get(i);
			n.setDeclaration(d);
			if (d != null && d.isComposite() && n.getChildCount() == 0 && !n.isEmpty()) {
				SchemaNode first = new SchemaNode();
				first.setRawValue(n.getRawValue());
				n.addChild(first);
			}
		}
	}

	public void setDefinition(ElementDefinition d) {
		setDeclaration(d);
	}

	public void bindDeclaration(AbstractDataSpec d) {
		setDeclaration(d);
	}

	// occurrences

	private SchemaNode current() {
		return repeats.get(repeatIndex);
	}

	/** Number of occurrences, 0 when the element holds no data at all. */
	public int getCount() {
		for (int i = 0; i < repeats.size(); i++) {
			SchemaNode n = repeats.get(i);
			if (!n.isEmpty() || n.getChildCount() > 0)
				return repeats.size();
		}
		return 0;
	}

	public int getRepeatCount() {
		return getCount();
	}

	/** Number of occurrences up to the last one that holds data. */
	public int getTrimmedCount() {
		int count = repeats.size();
		while (count > 0) {
			SchemaNode n = repeats.get(count - 1);
			if (!n.isEmpty() || n.getTrailingEmptyCount() > 0)
				break;
			count--;
		}
		return count;
	}

	/** Makes occurrence i the current one, adding empty occurrences up to it. */
	public void setRepeatIndex(int i) {
		while (repeats.size() <= i)
			newRepeat();
		repeatIndex = i;
	}

	public void selectRepeat(int i) {
		setRepeatIndex(i);
	}

	public void selectComponent(int i) {
		setRepeatIndex(i);
	}

	/** Adds an occurrence after the last one and makes it current. */
	public void addRepeat() {
		newRepeat();
		repeatIndex = repeats.size() - 1;
	}

	private void newRepeat() {
		SchemaNode n = new SchemaNode();
		n.initFromDeclaration(declaration);
		repeats.add(n);
	}

	// value of the current occurrence

	public String getValue() {
		return current().getRawValue();
	}

	public String getRawValue() {
		return getValue();
	}

	public String getText() {
		return getValue();
	}

	public void setValue(String v) {
		current().setRawValue(v);
	}

	/** Sets the name the element is written with (a mapped name); an empty text keeps the name. */
	public void setText(String text) {
		if (!Strings.isEmpty(text))
			setName(text);
	}

	public int getValueLength() {
		return getValue().length();
	}

	/** The first character of the value, or '\0' when it is empty. */
	public char getCharValue() {
		String v = getValue();
		return v.length() > 0 ? v.charAt(0) : '\0';
	}

	public int getIntValue() {
		return Strings.toInt(getValue().trim());
	}

	/** Removes leading and trailing blanks from the value. */
	public void trim() {
		setValue(getValue().trim());
	}

	// components of the current occurrence

	public boolean isComposite() {
		return current().isSimple();
	}

	public NodeContainer getComponents() {
		return current();
	}

	public int getComponentCount() {
		return current().getChildCount();
	}

	public SchemaNode getComponent(int i) {
		return current().child(i);
	}

	public int getNodeCount() {
		return getComponentCount();
	}

	public SchemaNode getNode(int i) {
		return getComponent(i);
	}

	public void addComponent(SchemaNode c) {
		current().addChild(c);
	}

	public void setComponentValue(int componentNdx, String value) {
		current().setValueAt(componentNdx, value);
	}

	public void setSubComponentValue(int componentNdx, int subcompNdx, String value) {
		if (componentNdx >= current().getChildCount())
			current().setValueAt(componentNdx, "");
		current().child(componentNdx).setValueAt(subcompNdx, value);
	}

	// parse state

	/** Whether the element was opened by a separator in the parsed input. */
	public boolean isDelimited() {
		return delimited;
	}

	public void setDelimited(boolean delimited) {
		this.delimited = delimited;
	}

	/** An element with no data, present only because a separator opened it. */
	public boolean isTrailingDelimiter() {
		return getCount() == 0;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setPosition(int start, int end) {
		startPos = start;
		endPos = end;
	}

	// output

	/** Writes the current occurrence with the delimiters. */
	public void appendText(DelimiterSet delims, boolean useDefaults, StringBuilder out) {
		current().appendText(delims, useDefaults, out);
	}

	// validation

	public void validate(Segment segment, int position, ValidationReporter events) {
		validate(declaration, position, segment, events);
	}

	/** Validates every occurrence against the declaration: lengths, codes, types and components. */
	public void validate(AbstractDataSpec spec, int position, Segment segment, ValidationReporter events) {
		if (spec == null || events == null)
			return;
		int count = Math.max(1, getCount());
		for (int i = 0; i < count; i++) {
			SchemaNode n = repeats.get(i);
			if (spec.getKind() == 2)
				Segment.validateComposite(segment, events, (ExprList) spec, position, n);
			else if (spec instanceof ElementDefinition)
				Segment.validateSimple(segment, events, (ElementDefinition) spec, n.getRawValue(), position, 0);
		}
	}

	/** Reports a required element that is present but holds no data. */
	public void validate(int occurrence, String tag, int position, ValidationReporter events) {
		if (declaration == null || events == null || declaration.isEmptyAllowed())
			return;
		if (getCount() == 0)
			events.report(10, "Data Element " + getName() + " is required, but it's empty.", occurrence, tag, "000",
					"8", "1", position, startPos, endPos);
	}
}
