package LorbeVel;

/**
 * X12 envelope handling: the ISA, GS, GE and IEA element tables, delimiter discovery from the ISA
 * segment, and control-number lookup.
 */
class InterchangeHandler extends FormatHandler {

  private SegmentTable ElementTableSet;
  private DataSection isaTable;
  private DataSection gsTable;
  private DataSection geTable;
  private DataSection ieaTable;

  private boolean autoCheck;
  private boolean checkLength;
  private boolean allowShortValues;
  private boolean trimSpaces;
  private boolean shortDates;

  public InterchangeHandler () {

    ElementTableSet = new SegmentTable();

    isaTable = new DataSection();
    gsTable = new DataSection();
    geTable = new DataSection();
    ieaTable = new DataSection();

    autoCheck = false;
    checkLength = true;
    allowShortValues = false;
    trimSpaces = true;
    shortDates = false;

    initSegmentNames();
    initTables();
  }

  public InterchangeHandler (boolean autoCheck) {

    this();
    this.autoCheck = autoCheck;
  }

  public void setAutoCheck (boolean autoCheck) {

    this.autoCheck = autoCheck;
  }

  public void setCheckLength (boolean checkIsaLength) {

    this.checkLength = checkIsaLength;
  }

  public void setAllowShortValues (boolean allowShortValues) {

    this.allowShortValues = allowShortValues;
  }

  public void setTrimSpaces (boolean trimSpaces) {

    this.trimSpaces = trimSpaces;
  }

  @Override
  public void setVersion4010 (boolean flag) {

    // The tables are rebuilt only when the flag changes, and only after super stores it, because
    // addField registers ElementErrors entries according to the current flag.
    if (flag != isVersionFlag()) {
      super.setVersion4010(flag);
      initTables();
    }
  }

  public void setShortDates (boolean shortDates) {

    // Entry 3 is GS04, whose minimum length is 6 for yyMMdd or 8 otherwise. initTables reads the
    // same flag, so rebuilt tables keep the setting.
    if (shortDates != this.shortDates) {
      this.shortDates = shortDates;
      ((ElementDefinition)gsTable.getEntry(3)).setLength(shortDates ? 6 : 8);
    }
  }

  @Override
  public int getFormatType () {

    return 0;
  }

  @Override
  public void configureDelimiters (DelimiterSet delims) {

    // These are defaults. parseSegment replaces them with the separators found in each ISA.
    delims.setElementSeparator('*');
    delims.setSegmentSeparator('~');
    delims.setSubElementSeparator('>');
    delims.setRepetitionSeparator('^');
    delims.setEscapeChar('\0');
  }

  @Override
  public void reset () {

    // checkLength and shortDates keep their current values.
    super.reset();
    ElementTableSet.clear();
    autoCheck = false;
    allowShortValues = false;
    trimSpaces = true;
  }

  @Override
  public String getInterchangeControlNumber (Segment isa) {

    // Element indexes are zero-based, so 12 is ISA13.
    return isa.getElementValue(12);
  }

  @Override
  public String getGroupControlNumber (Segment group) {

    // Index 5 is GS06.
    return group.getElementValue(5);
  }

  @Override
  public String getTransactionControlNumber (Segment tran) {

    // Index 1 is ST02.
    return tran.getElementValue(1);
  }

  @Override
  public String getMessageName (Segment segment) {

    return segment.getElementValue(0);
  }

  @Override
  public void parseElements (Segment segment) {

    String failField;
    String failMessage;

    if ("GS".equals(segment.getTag())) {
      // GS08 (index 7) carries the version, so at least eight elements are required.
      if (segment.getElementCount() <= 7) {
        throw new ParseException(1101, "Invalid segment: Missing elements " +
                                       "in GS. Cannot parse version value.");
      }
      setGroupVersion(segment.getElement(7).getValue());
    } else if ("ISA".equals(segment.getTag())) {
      // Check that all elements are there (at least 16)

      if (segment.getElementCount() < 16) {
        throw new ParseException(1102, "Invalid segment: Missing elements " +
                                       "in ISA or ISA too short.");
      }

      // Every element with a definition must fit its table length range. allowShortValues waives
      // only the minimum.
      if (checkLength) {
        // Check that all elements meet length requirements
        for (int i = 0; i < segment.getElementCount(); i++) {
          DataElement ele = segment.getElement(i);
          ElementDefinition def = (ElementDefinition)ele.getDefinition();

          if (def != null) {
            String value = ele.getValue();

            if (value.length()>def.getMaxLength() ||
                (!allowShortValues && value.length()<def.getMinLength())) {
              StringBuilder sb = new StringBuilder();
              sb.append("Value for field ")
                .append(def.getName())
                .append(" has length (")
                .append(value.length())
                .append(") outside of range [")
                .append(def.getMinLength())
                .append(",")
                .append(def.getMaxLength())
                .append("].");
              throw new ParseException(1099, sb.toString());
            }
          }
        }
      }

      // ISA09
      failField = segment.getElement(8).getValue();
      failMessage = "ISA09 contains invalid date.";

      // Must be exactly six digits that also parse as yyMMdd.
      if (failField.length() != 6 ||
          !Strings.isNumeric(failField) ||
          !Strings.matchesFormat(failField, "yyMMdd")) {
        throw new ParseException(1103, failMessage);
      }

      // ISA10
      failField = segment.getElement(9).getValue();
      failMessage = "ISA10 contains invalid time.";

      // Must be exactly four digits that also parse as HHmm.
      if (failField.length() != 4 ||
          !Strings.isNumeric(failField) ||
          !Strings.matchesFormat(failField, "HHmm")) {
        throw new ParseException(1104,failMessage);
      }
    }
  }

  /**
   * Tests whether the group version number is at least 402.
   *
   * @return true if a group version is set and its number is 402 or later.
   */
  @Override
  public boolean isVersion4010OrLater () {

    boolean version401OrLater;

    String versionString = getGroupVersion();

    if (Strings.isEmpty(versionString)) {
      version401OrLater = false;
    } else {
      version401OrLater = (Strings.toVersionNumber(versionString) >= 402);
    }

    return version401OrLater;
  }

  @Override
  public Segment parseSegment (InputSource source, String segmentData)
    throws ParseException {

    int version;
    int nElements;
    char subSeparator;
    Segment segment;

    // The ISA layout is positional. The character right after the tag is the element separator,
    // and the last character is the segment terminator.
    if (!segmentData.startsWith("ISA")) {
      throw new ParseException(1003, "Did not find ISA segment");
    }

    char elementSeparator = segmentData.charAt(3);

    // Parse ISA segment using internal methods
    DelimiterSet delims = new DelimiterSet();

    char segmentSeparator = segmentData.charAt(segmentData.length() - 1);

    // A line break in the last position means there is no terminator, signalled by '\0'.
    if (segmentSeparator == '\r' || segmentSeparator == '\n') {
      segmentSeparator = '\0';
    }

    delims.copyFrom(getFormatDelimiters());
    delims.setElementSeparator(elementSeparator);
    delims.setSegmentSeparator(segmentSeparator);
    // Sub-element and repetition separators are unknown until ISA16 and ISA11 are parsed, so they
    // start unset.
    delims.setSubElementSeparator('\0');
    delims.setRepetitionSeparator('\0');
    DataSection table = findSection("ISA");

    ElementTableSet.begin();
    ElementTableSet.setDelimiters(delims);
    ElementTableSet.setTable(table);
    ElementTableSet.parseInput(source, segmentData);
    ElementTableSet.finish();

    segment = ElementTableSet.getSegment();

    nElements = segment.getElementCount();

    // A short ISA keeps its tag, but its delimiters are never applied.
    if (nElements < 16) {
      segment.setTag("ISA");
    } else {

      // Set sub-element separator to the first character of the last element
      String element15 = segment.getElement(segment.getElementCount() - 1).getValue();

      if (element15.length() > 0) {
        subSeparator = element15.charAt(0);
      } else {
        subSeparator = '\0';
      }

      // A space is kept as the sub-element separator only while trimSpaces is on.
      if (!trimSpaces && subSeparator == ' ') {
        subSeparator = '\0';
      }

      delims.setSubElementSeparator(subSeparator);
      // ISA12 serves as the group version until parseElements reads GS08.
      setGroupVersion(segment.getElement(11).getValue());

      // 401 stands when the version text does not parse, which leaves the repetition separator
      // unset.
      version = 401;
      try {
        version = Strings.toVersionNumber(getGroupVersion());
      } catch (Exception e) { }

      // From version 404, ISA11 may carry the repetition separator, and 'U' is treated as none.
      if (version >= 404 && autoCheck) {
        // Set repetition separator to element 11 if not 'U'
        DataElement repSep = segment.getElement(10);

        if (repSep.getCharValue() != 'U') {
          delims.setRepetitionSeparator(repSep.getCharValue());
        }
      }

      applyDelimiters(delims);
    }

    return segment;
  }

  @Override
  public DataSection findSection (String tag) {

    // Tags other than the four envelope tags give null.
    DataSection table = null;

    if ("ISA".equals(tag)) {
      table = isaTable;
    } else if ("GS".equals(tag)) {
      table = gsTable;
    } else if ("GE".equals(tag)) {
      table = geTable;
    } else if ("IEA".equals(tag)) {
      table = ieaTable;
    }

    return table;
  }

  @Override
  public String getSegmentPrefix () {

    return "";
  }

  @Override
  public void writeInterchangeHeader (Segment segment) {

    // Writes ISA16 as the current component separator and ISA11 as 'U', which parseSegment reads
    // as no repetition separator.
    segment.setDefinition(findSection("ISA"));

    StringBuilder sb = new StringBuilder();
    sb.append(getFormatDelimiters().getComponentSeparator());
    segment.setElementValue(15, sb.toString());
    segment.setElementValue(10, "U");
  }

  @Override
  public void writeGroupHeader (Segment segment) {

    segment.setDefinition(findSection("GS"));
    segment.setElementValue(7, getGroupVersion());
  }

  @Override
  public void writeTransactionHeader (TransactionSet set,
                                     String tag,
                                     Segment segment) {
    if (set != null) {
      segment.setDefinition(set.getDefinition(0));
    } else {
      segment.setTag("ST");
    }

    segment.setElementValue(0, tag);
  }

  @Override
  public void validateControlNumber (Segment segment) {

    String tag = segment.getTag();

    if (isInterchangeTag(tag)) {
      if (!segment.isValuePresent(12)) {
        throw Strings.invalidElement(segment.getName(), "Control Number");
      }
    } else if (isGroupTag(tag)) {
      if (!segment.isValuePresent(5)) {
        throw Strings.invalidElement(segment.getName(), "Control Number");
      }
    } else if (isTransactionTag(tag)) {
      if (!segment.isValuePresent(1)) {
        throw Strings.invalidElement(segment.getName(), "Control Number");
      }
    }
  }

  /**
   * Fixed-width ISA elements have equal minimum and maximum lengths, while the GS, GE and IEA
   * ranges vary.
   */
  private void populateSegment (String tag, DataSection table) {

    ((ElementTableImpl)table).setName(tag);
    table.setText(tag);

    if (Strings.tagEquals(tag, "ISA")) {
      addField(table, "ISA01", 1,  2,  2, false, "Authorization Information Qualifier");
      addField(table, "ISA02", 3, 10, 10, false, "Authorization Information");
      addField(table, "ISA03", 1,  2,  2, false, "Security Information Qualifier");
      addField(table, "ISA04", 3, 10, 10, false, "Security Information");
      addField(table, "ISA05", 1,  2,  2, false, "Interchange ID Qualifier");
      addField(table, "ISA06", 1, 15, 15, false, "Interchange Sender ID");
      addField(table, "ISA07", 1,  2,  2, false, "Interchange ID Qualifier");
      addField(table, "ISA08", 1, 15, 15, false, "Interchange Receiver ID");
      addField(table, "ISA09", 5,  6,  6, false, "Interchange Date");
      addField(table, "ISA10", 6,  4,  4, false, "Interchange Time");
      addField(table, "ISA11", 1,  1,  1, false, "Interchange Control Standards Identifier");
      addField(table, "ISA12", 1,  5,  5, false, "Interchange Control Version Number Code");
      addField(table, "ISA13", 4,  9,  9, false, "Inter Control Number");
      addField(table, "ISA14", 1,  1,  1, false, "Acknowledgment Requested Code");
      addField(table, "ISA15", 1,  1,  1, false, "Interchange Usage Indicator Code");
      addField(table, "ISA16", 1,  1,  1, false, "Component Element Separator");
    } else if (Strings.tagEquals(tag, "GS")) {
      addField(table, "GS01", 1,  2,  2, false, "Functional Identifier Code");
      addField(table, "GS02", 1,  2, 15, false, "Application Sender's Code");
      addField(table, "GS03", 1,  2, 15, false, "Application Receiver's Code");
      addField(table, "GS04", 5, (shortDates ? 6 : 8), 8, false, "Date");
      addField(table, "GS05", 6,  4,  8, false, "Time");
      addField(table, "GS06", 4, 1, 9, false, "Group Control Number");
      addField(table, "GS07", 1, 1, 2, false, "Responsible Agency Code");
      addField(table, "GS08", 1, 1, 12, false, "Version / Release / Industry Identifier Code");
    } else if (Strings.tagEquals(tag, "GE")) {
      addField(table, "GE01", 4, 1, 6, false, "Number of Transaction Sets Included");
      addField(table, "GE02", 4, 1, 9, false, "Group Control Number");
    } else if (Strings.tagEquals(tag, "IEA")) {
      addField(table, "IEA01", 4, 1, 5, false, "Number of Included Functional Groups");
      addField(table, "IEA02", 4, 9, 9, false, "Interchange Control Number");
    }
  }

  private void addField (DataSection table, String name, int dType, int minLen,
                         int maxLen, boolean reqFlag, String comment) {

    table.addSizedFlaggedNamed(name, dType, minLen, maxLen, reqFlag, comment);

    // Error entries are registered only while the version flag is set.
    if (isVersionFlag()) {
      ElementErrors.add(
              0,
              (ElementDefinition)table.getEntry(table.getEntryCount() - 1),
              comment);
    }
  }

  private void initSegmentNames () {

    segmentNames = new String[] { "ISA", "GS", "ST", "SE", "GE", "IEA" };
  }

  private void initTables () {

    // The tables are reset before repopulating so a rebuild does not append duplicate fields.
    isaTable.reset();
    gsTable.reset();
    geTable.reset();
    ieaTable.reset();

    populateSegment("ISA", isaTable);
    populateSegment("GS", gsTable);
    populateSegment("GE", geTable);
    populateSegment("IEA", ieaTable);
  }
}
