package LorbeVel;

class SchemaNode extends NodeContainer {
	private AbstractDataSpec declaration = null;

	private String displayValue;

	private String canonicalValue;

	private String rawValue = "";

	private boolean useCanonical = false;

	private int occurrence = 0;

	/**
	 * No args constructor.
	 * 
	 */
	public SchemaNode() {
		super();
		canonicalValue = "";
		displayValue = "";
	}

	/**
	 * Initialize this component with an empty value.
	 * 
	 * @param d
	 *            Declaration providing default values and delimiters.
	 */
	public void initFromDeclaration(AbstractDataSpec d) {
		this.initFromDeclaration(d, "");
	}

	/**
	 * Initialize this component.
	 * 
	 * @param d
	 *            Declaration providing default values and delimiters.
	 * @param v
	 *            Value from the document.
	 */
	public void initFromDeclaration(AbstractDataSpec d, String v) {
		declaration = d;
		// Null is stored as an empty string so isEmpty and length checks never see null.
		if (v == null)
			v = "";

		rawValue = v;

		occurrence = 0;

		// Re-initialising drops all children and resets the occurrence.
		super.clearChildren();
		if (declaration != null)
			{
			displayValue = declaration.getName();
			canonicalValue = declaration.getLabel();
			}
		else
			{
			displayValue = "";
			canonicalValue = "";
			}
	}

	/**
	 * Get the text, using the canonical value if requested and available.
	 * 
	 * @return Text.
	 */
	public String getText() {
		// An empty canonical value falls back to the display value.
		if (useCanonical && canonicalValue.length() > 0)
			return canonicalValue;

		return displayValue;
	}

	/**
	 * Get the value, using the declaration name if appropriate.
	 * 
	 * @return Value.
	 */
	public String getDisplayText() {
		if (useCanonical && getDeclaration() != null)
			return getDeclaration().getName();

		// A blank display value falls back to the canonical value.
		if (StringUtil.isBlank(displayValue))
			return canonicalValue;

		return displayValue;
	}

	/**
	 * Set the display value.
	 * 
	 * @param v
	 */
	public void setDisplayValue(String v) {
		displayValue = v;
	}

	/**
	 * If set, this node will return it's canonical value instead of the display
	 * value. This goes through recursively, for all sub nodes as well.
	 * 
	 * @param v
	 */
	public void setUseCanonical(boolean v) {
		// Applies only to children present now. Children added later keep their own flag.
		useCanonical = v;
		for (int n = 0; n < size(); n++)
			child(n).setUseCanonical(useCanonical);
	}

	/**
	 * Get the raw value.
	 * 
	 * @return Raw value.
	 */
	public String getRawValue() {
		return rawValue;
	}

	/**
	 * Set the actual value, as read from document, regardless of declaration.
	 * 
	 * @param v
	 */
	public void setRawValue(String v) {
		rawValue = v;
		if (rawValue == null)
			rawValue = "";
	}

	/**
	 * Get the raw value of a sub child by index.
	 * 
	 * @param index
	 *            Index.
	 * @return Raw value of the sub child.
	 */
	public String getValueAt(int index) throws SshException {
		// Only the upper bound is checked here.
		if (index >= size())
			throw Strings.indexError(getText(), index);

		return child(index).getRawValue();
	}

	/**
	 * Set the value of a sub child by index.
	 * 
	 * @param index
	 *            Index.
	 * @param v
	 *            New value.
	 */
	public void setValueAt(int index, String v) throws SshException {
		// Indexes past the current size are allowed up to the declared child count, and the gaps
		// are filled by ensureChild.
		if (index < 0 || index >= getMaxChildCount())
			throw Strings.indexError(getText(), index);

		ensureChild(index).setRawValue(v);
	}

	/**
	 * Get the declaration, or null if not applicable.
	 * 
	 * @return Declaration.
	 */
	public AbstractDataSpec getDeclaration() {
		return declaration;
	}

	/**
	 * Set the declaration.
	 * 
	 * @param d
	 */
	public void setDeclaration(AbstractDataSpec d) {
		declaration = d;
		if (declaration != null) {
			displayValue = declaration.getName();
			canonicalValue = declaration.getLabel();

			if (declaration.isKindTwo())
				{
				// A kind-two declaration is cast to ExprList, and child i gets declared child i.
				// Only existing children are updated.
				ExprList ol = (ExprList) d;
				for (int i = 0; i < size(); i++)
					{
					child(i).setDeclaration(ol.getChild(i));
					}
				}
			}
	}

	/**
	 * @return Whether this node has sub components, as defined by the
	 *         declaration, or by the current data if none is available.
	 */
	public boolean isSimple() {
		if (declaration != null)
			{
			return declaration.isKindTwo();
			}
		return size() > 0;
	}

	/**
	 * @return This component's sub component or NULL if not applicable.
	 */
	public SchemaNode getChildOrNull(int i) {
		if (size() <= i)
			return null;

		return child(i);
	}

	/**
	 * @return Number of sub components.
	 */
	public int getChildCount() {
		return size();
	}

	/**
	 * Calculates the number of sub components to output, counting backwards and
	 * dropping trailing empty optional sub components.
	 * 
	 * @return Number of sub components to output.
	 */
	public int getTrailingEmptyCount() {
		int sl = size();
		// Walk back from the last child and stop at the first one that is non-empty, or empty but
		// required. If this node is optional, every empty trailing child is dropped. Example: four
		// children, last two empty and optional, gives 2.
		for (; sl > 0; sl--) {
			SchemaNode c = child(sl - 1);
			if (c.isEmpty()) {
				if (isOptionalSlot() || c.isOptionalSlot())
					continue;
			}

			break;
		}

		return sl;
	}

	/**
	 * @return Whether this component is an optional slot. If there is no
	 *         declaration, all the nodes are optional.
	 */
	public boolean isOptionalSlot() {
		return (declaration == null || declaration.isUnset());
	}

	/**
	 * @return True is the node is empty.
	 */
	public boolean isEmpty() {
		return rawValue == null || rawValue.length() == 0;
	}

	/**
	 * Add a child to this component.
	 * 
	 * @param cp
	 */
	public void addChild(SchemaNode cp) {
		// The index is the size before appending, which is the position the new child will get.
		int index = size();

		{
		// A child that already has its own declaration keeps it. Otherwise it takes the declared
		// child at its position.
		if (cp.getDeclaration() == null && declaration != null)
			{
			if (!declaration.isKindTwo())
				{
				String msg = "Schema says component " + getText() + " is simple, but document contains composites.";
				throw new SshException(1099, msg);
				}

			cp.setDeclaration(((ExprList) declaration).getChild(index));
			}
		}

		appendChild(cp);
	}

	/**
	 * Format this component and all it's items into the given buffer.
	 * 
	 * @param df
	 *            Delimiters
	 * @param incBlankAndDefaults
	 *            Whether to include trailing empty optional sub components.
	 * @param b
	 *            Buffer to append to.
	 */
	public void appendText(DelimiterSet df, boolean incBlankAndDefaults, StringBuilder b) {
		if (!isSimple()) {
			// An empty optional value writes nothing. A required value is always passed on, even
			// when empty.
			if (!isOptionalSlot() || !isEmpty())
				FormatHandler.appendValue((ElementDefinition) declaration, getRawValue(), df, b);
		} else {
			// Without incBlankAndDefaults, trailing empty optional children are left out.
			// Separators go only between emitted children, so two children give "a", separator,
			// "b" with nothing after.
			int vc = (incBlankAndDefaults) ? getChildCount() : getTrailingEmptyCount();
			for (int i = 0; i < vc; i++) {
				child(i).appendText(df, incBlankAndDefaults, b);
				if (i < vc - 1)
					b.append(df.componentSeparator());
			}
		}
	}

	public void writeNode(Segment ss, int elementIndex, ValidationReporter ah) {
		if (!isSimple()) {
			// Validate the current value.
			Segment.validateSimple(ss, ah, (ElementDefinition) declaration, getRawValue(), elementIndex, 0);
		} else {
			checkMissingChildren(ss, elementIndex, ah);
		}
	}

	@Override
	public Object clone() {
		SchemaNode clone = new SchemaNode();
		clone.declaration = declaration;
		clone.displayValue = displayValue;
		clone.canonicalValue = canonicalValue;
		// The flag is set before children are copied, so it does not reach the copied children.
		clone.setUseCanonical(useCanonical);
		if (isSimple()) {
			for (int i = 0; i < size(); i++) {
				SchemaNode v = child(i);
				clone.addChild((SchemaNode) v.clone());
			}
		} else {
			clone.rawValue = rawValue;
		}
		return clone;
	}

	private SchemaNode ensureChild(int target) {
		ExprList ol = (ExprList) declaration;
		int curcount = size();
		SchemaNode cp = null;
		if (target < curcount)
			cp = child(target);

		// Creates any missing children before the target so indexes stay contiguous. Example: size
		// 1 and target 3 appends new children at 1, 2 and 3.
		if (cp == null) {
			SchemaNode tmp = null;

			tmp = new SchemaNode();
			fillFromDeclaration(tmp, ol, target);

			if (target < curcount) {
				setChild(tmp, target);
			} else {
				if (target >= curcount) {
					// Fill up all preceding children, then add this
					// one.
					for (int i = curcount; i < target; i++) {
						SchemaNode missing = new SchemaNode();
						fillFromDeclaration(missing, ol, i);
						appendChild(missing);
					}

					appendChild(tmp);
				}
			}
			cp = child(target);
		}
		return cp;
	}

	private int getMaxChildCount() {
		// With no declaration the upper bound is only this large constant.
		return (declaration == null) ? 999999999 : ((ExprList) declaration).childCount();
	}

	private void fillFromDeclaration(SchemaNode cp, ExprList overlay, int target)
	{
		if (overlay != null)
			cp.initFromDeclaration(overlay.getChild(target));
	}

	private void reportError(ValidationReporter ah, int severity, String msg, Segment ss, String idx, int startOffset, int endOffset, int rawOffset) {
		ah.report(severity, msg, ss.getOccurrence(), ss.getTag(), "000", "8", idx, startOffset, endOffset, rawOffset);
	}

	private void checkMissingChildren(Segment segment, int elementIndex, ValidationReporter ah)
	{
		if (ah == null)
			return;

		// An optional composite with no children, or with an empty first child, is not checked any
		// further.
		if (isOptionalSlot())
			{
				if (size() <= 0)
				return;

			if (child(0).isEmpty())
				return;
			}

		for (int i = 0; i < size(); i++)
			{
			SchemaNode v = child(i);
			// Child element indexes passed down start at 1, not 0.
			v.writeNode(segment, 1 + i, ah);
			}

		// Report the first declared sub component after the present ones if it
		// is required.
		if (declaration != null)
			{
			ExprList srm = (ExprList) declaration;
			if (srm.childCount() > size())
				{
				AbstractDataSpec od = srm.getChild(size());
				if (!od.isUnset())
					reportError(ah, 13, "Sub component " + od.getName() + " is required, but it's missing.",
						segment, "1", elementIndex, segment.startOf(elementIndex), segment.endOf(elementIndex));
				}
			}
	}
}
