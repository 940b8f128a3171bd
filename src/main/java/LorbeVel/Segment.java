package LorbeVel;

import java.util.Vector;

/**
 * <p>
 * Segment Class
 * </p>
 * <p>
 * Class to contain an instance of a particular segment.
 * </p>
 */
public class Segment extends FeatureChecker {
    //
    // Constructors
    public Segment() {
        // The no-argument constructor leaves the segment with no definition, no tag and an empty
        // element list. Setting a definition later fills the tag.
        definition = null;
        occurrence = 0;
        startPos = endPos = 0;
        error = null;

        elements = new Vector();
    } // constructor

    /**
     * Only the position range is set. Elements still start empty, and definition and tag stay null
     * until setDefinition.
     */
    public Segment(int start, int end) {
        this();
        startPos = start;
        endPos = end;
    } // constructor

    //
    // Instance Members
    private Vector elements = null;

    private DataSection definition = null;
    private int occurrence = 0;
    private String tag = null;

    private SshException error = null;
    private String altName = null;
    private boolean strict = false;
    private int startPos = 0, endPos = 0;

    //
    // Instance Accessors
    public void setDefinition(DataSection schema) {
        // Changing the definition resets the occurrence, tag, alternate name and error, and drops
        // all stored elements. The segment starts over as an empty instance of the new schema.
        definition = schema;
        occurrence = 0;
        if (definition != null) {
            tag = definition.getDisplayText();
        } else
            tag = null;

        elements.clear();
        altName = null;
        error = null;
    } // set: definition

    public int getOccurrence() {
        return occurrence;
    } // get: occurrence

    public void setOccurrence(int seq) {
        occurrence = seq;
    } // set: occurrence

    public DataSection getDefinition() {
        return definition;
    } // get: definition

    public void applyDefinition(DataSection data) {
        // Unlike setDefinition, this keeps the stored elements and the tag. It only rebinds
        // existing elements to the matching schema entries by index.
        definition = data;
        if (definition == null)
            return;

        if (getElementCount() > 0) {
            // Binding stops at the shorter of the two lists. Extra elements stay unbound, and
            // extra schema entries create nothing.
            for (int e = 0; e < getElementCount() && e < definition.getEntryCount(); e++)
                getElement(e).bindDeclaration(definition.getEntry(e));
        } // apply to stored data
    } // apply: definition

    public String getCodeValue() {
        if (definition == null)
            return "";

        ElementTableImpl qual = definition.getCodeTable();
        // A code value is returned only for a code table of type 2. Every other case yields an
        // empty string, never null.
        if (qual == null || qual.getType() != 2)
            return "";

        return qual.getText();
    } // get: code value

    public String getName() {
        // Without a definition the name falls back to the tag, which may itself be null.
        if (definition != null)
            return definition.getName();
        else
            return getTag();
    } // get: name

    public String getTag() {
        return tag;
    } // get: tag

    public void setTag(String value) {
        tag = value;
    } // set: tag

    public String getAltName() {
        return altName;
    } // get: alt name

    public void setAltName(String value) {
        altName = value;
    } // set: alt name

    public SshException getError() {
        return error;
    } // get: error

    public void setError(SshException fault) {
        error = fault;
    } // set: error

    public boolean isStrict() {
        return strict;
    } // is: strict

    public void setStrict(boolean value) {
        strict = value;
    } // set: strict

    public DataElement findElement(String value) {
        DataElement curr = null;
        DataElement item = null;

        // The first match wins, by name or by alternate name. Returns null when nothing matches or
        // when the value is not found.
        for (int i = 0; i < elements.size(); i++) {
            curr = (DataElement) elements.get(i);
            if (Strings.isSame(value, curr.getName()) || Strings.isSame(value, curr.getAltName())) {
                item = curr;
                break;
            } // end if
        } // loop: elements

        return item;
    } // method: findElement

    public DataElement getElement(int ndx) {
        // The index is 0-based. An index out of range throws from Vector rather than returning
        // null.
        return (DataElement) elements.get(ndx);
    } // get: element (for 0-indexed API)

    public int getElementCount() {
        return elements.size();
    } // get: element count

    /**
     * Counts elements up to the last one that carries data. Trailing delimited elements with no
     * occurrences are skipped. For example, with 5 elements where the last two are delimited and
     * empty, the result is 3.
     */
    public int countTrimmed() {
        int count;

        // drop trailing delimited elements that hold no occurrences
        for (count = getElementCount(); count > 0; count--) {
            DataElement field = getElement(count - 1);
            // A null element or an empty delimited one is trimmed. A non-delimited element always
            // stops the trim, even if it is empty.
            if (field != null && (!field.isDelimited() || field.getCount() > 0))
                break;
        } // loop: trailing elements

        return count;
    } // method: countTrimmed

    public DataElement getLastElement() {
        if (elements.size() > 0)
            return (DataElement) elements.get(elements.size() - 1);

        return null;
    } // get: last element

    //
    // Instance Numeric Accessors
    public boolean isValuePresent(int elementNdx) {
        // Out-of-range indexes report false instead of throwing.
        if (elementNdx < 0 || elementNdx >= getElementCount())
            return false;

        return !Strings.isEmpty(getElement(elementNdx).getValue());
    } // method: isValuePresent

    public String getElementValue(int fieldNdx) throws SshException {
        if (fieldNdx < 0 || fieldNdx >= getElementCount())
            throw Strings.elementError(getName(), fieldNdx);
        else
            return getElement(fieldNdx).getValue();
    } // method: getElementValue


    public void setElementValue(int elementNdx, int value) throws SshException {
        // The int is converted with string concatenation, so 42 is stored as "42".
        setElementValue(elementNdx, "" + value);
    } // method: setElementValue

    public void setElementValue(int elementNdx, String value) throws SshException {
        // Writing past the end grows the element list, filling the gap with schema-bound blank
        // elements.
        DataElement field = getOrCreateElement(elementNdx);

        if (field == null)
            throw Strings.elementError(getName(), elementNdx);
        else if (!field.isComposite())
            field.setValue(value);
        else if (StringUtil.isNonBlank(value) && field.isDelimited())
            field.setValue(value);
        else
            throw Strings.valueError(getName(), elementNdx);
    } // method: setElementValue

    public void setComponentValue(int elementNdx, int componentNdx, String value) throws SshException {
        DataElement field = getOrCreateElement(elementNdx);

        if (field != null) {
            // Unbound elements accept components, since there is no declaration to contradict a
            // composite structure.
            if (field.getDeclaration() == null || field.isComposite())
                field.setComponentValue(componentNdx, value);
            else
                throw Strings.componentError(getName(), elementNdx);
        } else
            throw Strings.elementError(getName(), elementNdx);
    } // method: set component value

    public void setSubComponentValue(int elementNdx, int componentNdx, int subcompNdx, String value) throws SshException {
        DataElement field = getOrCreateElement(elementNdx);

        if (field != null) {
            if (field.getDeclaration() == null || field.isComposite())
                field.setSubComponentValue(componentNdx, subcompNdx, value);
            else
                throw Strings.componentError(getName(), elementNdx);
        } else
            throw Strings.elementError(getName(), elementNdx);
    } // method: set sub-component value

    //
    // Instance Position Accessors
    public int startOf(int fldNdx1) {
        // The position index is 1-based, and 0 means the segment itself. An index past the parsed
        // elements falls back to the last element.
        int pos = startPos;

        if (fldNdx1 != 0 && elements.size() != 0) {
            fldNdx1--;
            // at end of data already parsed?
            if (elements.size() <= fldNdx1)
                pos = ((DataElement) elements.get(elements.size() - 1)).getStartPos();
            else
                pos = ((DataElement) elements.get(fldNdx1)).getStartPos();
        } // convert to 0 based

        return pos;
    } // locator: find start of field

    public int endOf(int fldNdx1) {
        // Past the last parsed element, the end is taken as the last element's end position plus
        // the length of its value.
        int pos = endPos; // defaults to end of segment

        if (fldNdx1 != 0 && elements.size() != 0) {
            fldNdx1--;
            // at end of data already parsed?
            if (elements.size() <= fldNdx1)
                pos = ((DataElement) elements.get(elements.size() - 1)).getEndPos()
                    + getLastElement().getValue().length();
            else
                pos = ((DataElement) elements.get(fldNdx1)).getEndPos();
        } // convert to 0 based

        return pos;
    } // locator: find end of field

    public AbstractDataSpec getSchemaElement(int ndx) {
        if (definition == null)
            return null;

        return definition.getEntry(ndx);
    } // get: schema element

    //
    // Data Handling
    public void addElement(DataElement data) {
        // Unnamed elements are named from the tag and their 1-based position, so names are fixed
        // at the moment an element is added.
        if (Strings.isEmpty(data.getName()))
            data.setName(Strings.buildName(getTag(), getElementCount() + 1));

        elements.add(data);
    } // method: add element

    public void appendToLastElement(SchemaNode data, boolean keepEmptyDelims) {
        if (elements.size() > 0) {
            DataElement field = (DataElement) elements.get(elements.size() - 1);

            // An empty delimited last element keeps its state when empty delimiters are kept and
            // the component has raw text. In that case the component is dropped.
            if (field.isDelimited() && field.getValueLength() == 0 && keepEmptyDelims == true
                    && StringUtil.isNonBlank(data.getRawValue())) {
                // component is not appended
            }
            else
                field.addComponent(data);
        } // found last element
    } // method: append to last element

    public void appendToLastComponent(SchemaNode data) {
        DataElement field = null;
        NodeContainer comps = null;
        SchemaNode curr = null;

        if (elements.size() > 0) {
            field = (DataElement) elements.get(elements.size() - 1);
            comps = field.getComponents();
            // Does nothing when there is no element, or when the last element has no components.
            if (comps != null && comps.size() > 0) {
                curr = comps.getComponent(comps.size() - 1);
                curr.addChild(data);
            } // found last component
        } // found last element
    } // method: append to last component

    public void clearLastElement() {
        if (elements.size() > 0)
            ((DataElement) elements.get(elements.size() - 1)).trim();
    } // method: clear last element

    public void renderLastElement(DelimiterSet set) {
        DataElement field = null;
        StringBuilder data = null;

        if (elements.size() > 0) {
            field = (DataElement) elements.get(elements.size() - 1);
            data = new StringBuilder();
            // The element is rendered with defaults and its rendered text is stored back as its
            // value.
            field.appendText(set, true, data);
            field.setValue(data.toString());
        } // found last element
    } // method: render last element

    public void renderLastComponent(DelimiterSet set) {
        DataElement field = null;
        NodeContainer comps = null;
        SchemaNode comp = null;
        StringBuilder data = null;

        if (elements.size() > 0) {
            field = (DataElement) elements.get(elements.size() - 1);
            comps = field.getComponents();
            if (comps != null && comps.size() > 0) {
                comp = comps.getComponent(comps.size() - 1);
                data = new StringBuilder();
                comp.appendText(set, true, data);
                comp.setRawValue(data.toString());
            } // found last component
        } // found last element
    } // method: render last component

    public void resetCounts() {
        DataElement curr = null;

        for (int i = 0; i < getElementCount(); i++) {
            curr = getElement(i);
            curr.setRepeatIndex(0);
        } // loop: elements
    } // method: reset counts

    //
    // Parse Validation
    public void requireElement(int value) {
        // Creates the element and any missing elements before it. A null result is turned into an
        // error.
        DataElement data = getOrCreateElement(value);

        if (data == null)
            throw Strings.elementError(getName(), value);
    } // required: element

    @Override
    public boolean isSupported(String fieldTag) {
        DataElement field = null;
        boolean avail = false;

        // Only the first element with a matching tag decides the result. An element that is only a
        // trailing delimiter counts as unsupported.
        for (int i = 0; i < elements.size(); i++) {
            field = (DataElement) elements.get(i);
            if (Strings.isSame(fieldTag, field.getTag())) {
                avail = !field.isTrailingDelimiter();
                break;
            } // end if
        } // loop: elements

        return avail;
    } // method: isSupported

    //
    // Interface: Object
    @Override
    public String toString() {
        return getName();
    } // method: toString

    //
    // I/O Operations
    public void renderTo(DelimiterSet delim, int start, boolean useDefaults, StringBuilder result) {
        int totalElements = 0;

        //
        // Print segment tag and field data
        result.append(getTag());

        // With defaults, all elements are written. Otherwise trailing empty delimited elements are
        // omitted.
        totalElements = useDefaults ? getElementCount() : countTrimmed();
        for (int idx = start; idx < totalElements; idx++) {
            // add separators
            if (idx == start && delim.getPrefixChar() != Character.UNASSIGNED)
                result.append(delim.getPrefixChar());
            else if (delim.getSeparator() != Character.UNASSIGNED)
                result.append(delim.getSeparator());

            //
            // Generate text for data element
            DataElement el = getElement(idx);
            if (el != null) {
                // With defaults the trimmed repeat count is used, otherwise the full count. A
                // count of 0 still writes the element once.
                int ptotal = useDefaults ? el.getTrimmedCount() : el.getCount();

                // print all repeating occurrences of a data element
                if (ptotal > 0) {
                    for (int p = 0; p < ptotal; p++) {
                        // The element's repeat index is changed while rendering. resetCounts sets
                        // it back to 0.
                        el.setRepeatIndex(p);
                        el.appendText(delim, useDefaults, result);
                        // use repetition delimiter to separate occurrences
                        if (p < ptotal - 1)
                            result.append(delim.getRepetitionChar());
                    } // repetition
                }
                // print single occurrence
                else
                    el.appendText(delim, useDefaults, result);
            } // end if: field exists for element
        } // field loop

        // add terminator, if present
        char eom = delim.getTerminator();
        if (eom != Character.UNASSIGNED)
            result.append(eom);
    } // method: renderTo

    //
    // Validation
    public void validateElements(ValidationReporter events, boolean suppressTrailingEmpty) {
        if (definition == null || events == null)
            return;

        // validate against block
        DataSection block = definition;
        DataElement data = null;
        int dataCount = getElementCount();
        AbstractDataSpec desc = null;

        for (int idx = 0; idx < dataCount; idx++) {
            data = getElement(idx);
            data.validate(this, idx + 1, events);
            // Only the last element is checked for a trailing delimiter, and only when it is both
            // delimited and a trailing delimiter.
            if (!suppressTrailingEmpty && idx + 1 == dataCount && data.isTrailingDelimiter() && data.isDelimited())
                events.report(14, "Segment has trailing delimiter.", getOccurrence(), getTag(), "000", "8", "6",
                              dataCount, startOf(dataCount), endOf(dataCount));
        } // loop: elements

        // report errors for extra or missing fields
        if (block.getEntryCount() > getElementCount()) {
            desc = block.getEntry(getElementCount());
            if (!desc.isEmptyAllowed())
                events.report(10, "Data Element " + desc.getName() + " is required, but it's missing.",
                              getOccurrence(), getTag(), "000", "8", "1", getElementCount() + 1,
                              startOf(getElementCount() + 1), endOf(getElementCount() + 1));
        } // check for missing block field
        else if (block.getEntryCount() < getElementCount()) {
            // Every element beyond the schema's entry count is reported separately, using 1-based
            // positions.
            for (int idx = block.getEntryCount(); idx < getElementCount(); idx++) {
                data = getElement(idx);
                events.report(14, "Element " + data.getName() + " is not defined in the schema, but is present.",
                              getOccurrence(), getTag(), "000", "8", "13", idx + 1, startOf(idx + 1), endOf(idx + 1));
            } // loop: excess elements
        } // check for extra elements
    } // method: validateElements

    /**
     * The definition parameter hides the field of the same name. This method validates against the
     * argument, not the stored definition.
     */
    public void validateAgainstDefinition(DataSection definition, ValidationReporter events) {
        if (definition == null || events == null)
            return;

        // validate against definition
        DataElement field = null;
        AbstractDataSpec schemaEl = null;

        for (int i = 0; i < this.getElementCount(); i++) {
            field = this.getElement(i);
            field.validate(definition.getEntry(i), i + 1, this, events);
        } // loop: element

        if (definition.getEntryCount() > this.getElementCount()) {
            schemaEl = definition.getEntry(this.getElementCount());
            if (!schemaEl.isEmptyAllowed())
                events.report(10, "Data Element " + schemaEl.getName() + " is required, but it's missing.",
                              getOccurrence(), getTag(), "000", "8", "1", this.getElementCount() + 1,
                              this.startOf(this.getElementCount() + 1), this.endOf(this.getElementCount() + 1));
        } // check for missing field
        else if (definition.getEntryCount() < this.getElementCount()) {
            for (int i = definition.getEntryCount(); i < this.getElementCount(); i++) {
                field = this.getElement(i);
                events.report(14, "Element " + field.getName() + " is not defined in the schema, but is present.",
                              getOccurrence(), this.getTag(), "000", "8", "13", i + 1, this.startOf(i + 1), endOf(i + 1));
            } // loop
        } // check for extra elements
    } // method: validateAgainstDefinition

    public void validateSegment(ValidationReporter events) {
        if (definition == null || events == null)
            return;

        //
        // Part 1: Validate segment against its definition
        definition.validate(this, getOccurrence(), getTag(), 0, startPos, endPos, events);

        //
        // Part 2: Validate each element
        for (int d = 0; d < getElementCount(); d++)
            getElement(d).validate(getOccurrence(), getTag(), d + 1, events);
    } // method: validate segment

    public static void validateComposite(Segment data, ValidationReporter events, ExprList desc, int index, NodeContainer test) {
        AbstractDataSpec prototype = null;
        SchemaNode comp = null;

        // Only composite descriptors are examined. A null argument makes the method a no-op.
        if (desc == null || events == null || test == null || desc.isComposite() == false)
            return;

        //
        // Part 1: Traverse component lists, checking for nested composites
        if (desc.isEmptyAllowed()) {
            if (test.size() <= 0 || test.getComponent(0).isEmpty())
                return;
        } // no data to test

        for (int i = 0; i < test.size(); i++) {
            comp = test.getComponent(i);
            prototype = desc.getChild(i);

            // validate against schema
            if (prototype != null) {
                if (prototype.isComposite()) // recurse into sublist
                    validateComposite(data, events, (ExprList) prototype, i + 1, comp);
                else
                    validateSimple(data, events, (ElementDefinition) prototype, comp.getRawValue(), index, i + 1);
            } // validate element
            else
                // extra element
                events.report(0, "Component at " + i + " is not required, but is present.", data.getOccurrence(),
                              data.getTag(), "000", "8", "13", index, data.startOf(index), data.endOf(index));
        } // examine each component of composite data element

        // missing component
        if (desc.childCount() > test.size()) {
            // As with elements, only the first missing component is checked.
            prototype = desc.getChild(test.size());
            if (!prototype.isEmptyAllowed())
                events.report(13, "Component " + prototype.getName() + " is required, but it's missing.",
                              data.getOccurrence(), data.getTag(), "000", "8", "1", index, data.startOf(index),
                              data.endOf(index));
        } // missing component
    } // method: validateComposite

    public static void validateSimple(Segment data, ValidationReporter events, ElementDefinition spec, String test,
                                      int intSegOcc, int subPos) {
        String value = test;

        if (events == null || spec == null)
            return;

        //
        // Part 1: Validate length and value of data element
        if (!inRange(value, spec.getMinLength(), spec.getMaxLength(), spec.isEmptyAllowed())) {
            // A null value is reported with length 0.
            int length = value == null ? 0 : value.length();
            events.report(11, "Value for field " + spec.getName() + " has length (" + length
                                  + ") outside of range [" + spec.getMinLength() + "," + spec.getMaxLength() + "].",
                          data.getOccurrence(), data.getTag(), "000", "8", length < spec.getMinLength() ? "4" : "5",
                          intSegOcc, data.startOf(intSegOcc), data.endOf(intSegOcc));
        }

        if (!spec.isAllowed(value))
            events.report(12, "Value for field " + spec.getName() + " has value (" + value
                                  + ") not included in enumeration.", data.getOccurrence(), data.getTag(),
                          "000", "8", "7", intSegOcc, data.startOf(intSegOcc), data.endOf(intSegOcc));

        //
        // Part 2: Strict checking of data types
        if (data.isStrict() && value != null && value.length() > 0 && spec.getDataType() > 3) {
            switch (spec.getDataType()) {
            case 4:
            case 7:
                // A leading minus is stripped before the digits are checked. Type 4 rejects any
                // dot, while type 7 needs digits on both sides of it.
                boolean sign = value.charAt(0) == '-'; // leading negative sign?
                int dot = value.indexOf('.'); // decimal point available?

                // verify the part before the dot and the part beyond the dot are numeric;
                // type 4 does not allow a dot
                if ((dot < 0 && Strings.isNumeric(value.substring(sign ? 1 : 0)) == false)
                        || (dot >= 0 && (spec.getDataType() == 4
                                || Strings.isNumeric(value.substring(sign ? 1 : 0, dot)) == false
                                || Strings.isNumeric(value.substring(dot + 1)) == false)))
                    events.report(12, "Value for field " + spec.getName() + " is an invalid  decimal numeric.",
                                  data.getOccurrence(), data.getTag(), "000", "8", "10", intSegOcc,
                                  data.startOf(intSegOcc), data.endOf(intSegOcc));
                // end if
                break;

            case 5:
                // Dates must be 6 or 8 characters, parsed as yyMMdd or yyyyMMdd according to their
                // length.
                if ((value.length() != 6 && value.length() != 8)
                        || !Strings.isDate(value, value.length() == 6 ? "yyMMdd" : "yyyyMMdd"))
                    events.report(12, "Value for field " + spec.getName() + " is an invalid date.",
                                  data.getOccurrence(), data.getTag(), "000", "8", "8", intSegOcc,
                                  data.startOf(intSegOcc), data.endOf(intSegOcc));
                // end if
                break;

            case 6:
                // Times must be numeric with 4, 6, 7 or 8 digits. Only the hour (at most 23) and
                // the minute (at most 59) are range-checked.
                if (((value.length() != 4 && value.length() != 6 && value.length() != 7 && value.length() != 8)
                        || Strings.isNumeric(value) == false || Strings.toInt(value.substring(0, 2)) > 23
                        || Strings.toInt(value.substring(2, 4)) > 59))
                    events.report(12, "Value for field " + spec.getName() + " is an invalid time.",
                                  data.getOccurrence(), data.getTag(), "000", "8", "9", intSegOcc,
                                  data.startOf(intSegOcc), data.endOf(intSegOcc));
                // end if
                break;

            default:
                break;
            } // switch: data types
        } // check data type
    } // method: validate simple fields

    //
    // Support Operations
    private static boolean inRange(String data, int minsize, int maxsize, boolean optional) {
        boolean matched = false;

        // A null value passes only when it is optional. A maximum of 0 or less means there is no
        // upper limit.
        if (data == null)
            matched = optional;
        else if (data.length() <= 0 && optional)
            matched = true;
        else if (data.length() < minsize)
            matched = false;
        else if (maxsize > 0 && data.length() > maxsize)
            matched = false;
        else
            matched = true;

        return matched;
    } // function: inRange

    private DataElement getOrCreateElement(int elementNdx) {
        DataElement field = null;
        int currCount = elements.size();
        boolean insert = false;

        // attempt to retrieve existing element
        if (elementNdx < currCount)
            field = (DataElement) elements.get(elementNdx);

        // if no element, create one
        if (field == null) {
            DataElement blank = new DataElement();

            // apply element settings from definition
            bindSchema(elementNdx, blank);

            // add blank element to vector
            if (elementNdx < currCount) {
                elements.setElementAt(blank, elementNdx);
                insert = true;
            } // retrieve inserted element
            else if (elementNdx >= currCount) {
                // fill up to required index
                for (int i = currCount; i < elementNdx; i++) {
                    DataElement filler = new DataElement();
                    bindSchema(i, filler);

                    elements.add(filler);
                } // loop: intermediate fields

                // add element at index specified
                elements.add(blank);
                insert = true;
            } // insert element at index specified

            // get inserted element
            if (insert)
                field = (DataElement) elements.get(elementNdx);
        } // element entry missing

        return field;
    } // method: get or create data element

    private void bindSchema(int start, DataElement field) {
        // Without a definition the new element stays unbound.
        if (definition != null)
            field.setDeclaration(definition.getEntry(start));
    } // bind: elements to schema definition
} // class: Segment
