package LorbeVel;

import java.util.Vector;

/**
 * Settings for EDI parsing and validation. The EDI standard in use selects
 * the format handler for a document.
 *
 */
public class ParserSettings extends MimeBase implements ValidationReporter {

    public ParserSettings(Object prefix) {
        super(prefix);
    }
    //Mode setting
    private int mode = 0;
    private int loopCount = 0;
    private int severity = 1;
    private String loopIdentifier = "Loop";
    private String rootElement = "";
    private String schemaVersion = "";
    private String schemaType = "";
    private String schemaDictionaryFile = "";
    private boolean isaRepetitionSeparator = true;
    private boolean allowSpaceDelimiter = true;
    private boolean checkIsaQualifiers = true;
    private boolean allowGs6DigitDate = false;
    private boolean outputCommentsJson = true;
    private String jsonElementPrefix = "";

    // JSON output mode for XML comments. See getXmlCommentMode().
    private int xmlCommentMode = 0;

    /**
     * Starts as an empty Config; setSchemaFiles replaces it outright.
     */
    private Config schemaFiles = new Config();
    /**
     * The default handler is built before setMode has run, so it misses the settings setMode
     * passes to mode 0.
     */
    private FormatHandler strategy = new InterchangeHandler();

    // public property methods

    public String getStrategyName() {
        return strategy.getName();
    }


    /**
     * Gets the EDI standard
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the EDI standard and creates the matching format handler
     * @param mode EDI standard
     */
    public void setMode(int mode) {
        // Each call builds a new handler, so delimiters set on the old one with setDelimiters are
        // lost. Values outside 0 to 7 change mode but keep the old handler.
        this.mode = mode;
        switch (this.mode) {
            case 0:
                // Current flag values are copied into the new handler, so the flags may be set
                // before or after the mode.
                strategy = new InterchangeHandler(isaRepetitionSeparator);
                ((InterchangeHandler) strategy).setTrimSpaces(allowSpaceDelimiter);
                strategy.setCheckQualifiers(checkIsaQualifiers);
                ((InterchangeHandler) strategy).setShortDates(allowGs6DigitDate);
                break;
            case 1:
                strategy = new DefaultDelimiters();
                strategy.setCheckQualifiers(checkIsaQualifiers);
                break;
            case 2:
                strategy = new X12Format(isaRepetitionSeparator);
                ((X12Format) strategy).setAllowSpaceDelimiter(allowSpaceDelimiter);
                strategy.setCheckQualifiers(checkIsaQualifiers);
                break;
            case 3:
                // Modes 3, 4, 5 and 7 get none of the flag settings.
                strategy = new BatchSegmentSyntax();
                break;
            case 4:
                strategy = new X12Envelope();
                break;
            case 5:
                strategy = new FlatFileDelimiters();
                break;
            case 6:
                strategy = new EdifactFormat();
                ((EdifactFormat) strategy).setRepetitionSeparator(isaRepetitionSeparator);
                ((EdifactFormat) strategy).setAllowSpaceDelimiter(allowSpaceDelimiter);
                ((EdifactFormat) strategy).setElementPrefix(jsonElementPrefix);
                ((EdifactFormat) strategy).setOutputComments(outputCommentsJson);
                strategy.setCheckQualifiers(checkIsaQualifiers);
                break;
            case 7:
                strategy = new DxsSegmentRules();
                break;
        }
    }

    /**
     * Gets the SchemaFormat value
     */
    public int getLoopCount() {
        return loopCount;
    }

    /**
     * Sets the SchemaFormat value
     * @param loopCountValue value to set to.
     */
    public void setLoopCount(int loopCountValue) {
        loopCount = loopCountValue;
    }

    /**
     * Gets type of severity for failed validations.
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * Sets type of severity for failed validations.
     * @param severityValue severity value to set to.
     */
    public void setSeverity(int severityValue) {
        severity = severityValue;
    }

    /**
     * ISA11 element is repetition separator or standards identifier
     */
    public boolean isIsaRepetitionSeparator() {
        return isaRepetitionSeparator;
    }

    /**
     * ISA11 element is repetition separator or standards identifier
     * @param value isaRepetitionSeparator value to set to
     */
    public void setIsaRepetitionSeparator(boolean value) {
        isaRepetitionSeparator = value;
        // Only handlers that carry this flag are updated, and the cast depends on mode still
        // matching the handler setMode built.
        if (mode == 0)
            ((InterchangeHandler) strategy).setAutoCheck(isaRepetitionSeparator);
        if (mode == 2)
            ((X12Format) strategy).setRepetitionSeparator(isaRepetitionSeparator);
        if (mode == 6)
            ((EdifactFormat) strategy).setRepetitionSeparator(isaRepetitionSeparator);
    }

    /**
     * Gets the enabling of allowing the space char to be used as a component delimiter.
     */
    public boolean isAllowSpaceDelimiter() {
        return allowSpaceDelimiter;
    }

    /**
     * Sets the enabling of allowing the space char to be used as a component delimiter.
     * @param value to allow the space char to be used as a component delimiter
     */
    public void setAllowSpaceDelimiter(boolean value) {
        allowSpaceDelimiter = value;
        if (mode == 0)
            ((InterchangeHandler) strategy).setTrimSpaces(allowSpaceDelimiter);
        if (mode == 2)
            ((X12Format) strategy).setAllowSpaceDelimiter(allowSpaceDelimiter);
        if (mode == 6)
            ((EdifactFormat) strategy).setAllowSpaceDelimiter(allowSpaceDelimiter);
    }

    /**
     * Gets Prefix value to prefix all line element names.
     */
    public String getJsonElementPrefix() {
        return jsonElementPrefix;
    }

    /**
     * Sets Prefix value to prefix all line element names.
     * @param value Prefix value to prefix all line element names.
     */
    public void setJsonElementPrefix(String value) {
        // Pushed to the live handler when the EDIFACT mode is active.
        jsonElementPrefix = value;
        if (mode == 6)
            ((EdifactFormat) strategy).setElementPrefix(jsonElementPrefix);
    }

    /**
     * Gets state of checking envelope qualifiers/ID codes.
     */
    public boolean isCheckIsaQualifiers() {
        return checkIsaQualifiers;
    }

    /**
     * Sets state of checking envelope qualifiers/ID codes.
     * @param value state to check envelope qualifiers/ID codes.
     */
    public void setCheckIsaQualifiers(boolean value) {
        checkIsaQualifiers = value;
        // Applies to every handler, since the setter is on the common FormatHandler type.
        if (strategy != null && strategy.isCheckQualifiers() != checkIsaQualifiers)
            strategy.setCheckQualifiers(checkIsaQualifiers);
    }

    /**
     * X12: Gets state of allowing 6 digit dates in GS elements.
     */
    public boolean isAllowGs6DigitDate() {
        return allowGs6DigitDate;
    }

    /**
     * X12: Sets state of allowing 6 digit dates in GS elements.
     * @param value state to set to.
     */
    public void setAllowGs6DigitDate(boolean value) {
        allowGs6DigitDate = value;
        // Only the mode 0 handler takes this flag. For other modes it is only kept for a later
        // setMode(0).
        if (mode == 0 && strategy != null) {
            ((InterchangeHandler) strategy).setShortDates(allowGs6DigitDate);
        }
    }

    /**
     * Gets JSON output mode for XML comments.
     */
    public int getXmlCommentMode() {
        return xmlCommentMode;
    }

    /**
     * Sets JSON output mode for XML comments.
     * @param value mode to set to.
     */
    public void setXmlCommentMode(int value) {
        xmlCommentMode = value;
    }

    /**
     * Gets whether comments are output to JSON.
     */
    public boolean isOutputCommentsJson() {
        return outputCommentsJson;
    }

    /**
     * Sets whether comments are output to JSON.
     *
     * @param value whether comments are output to JSON.
     */
    public void setOutputCommentsJson(boolean value) {
        // Like the prefix, this is pushed to the live handler when the EDIFACT mode is active.
        outputCommentsJson = value;
        if (mode == 6)
            ((EdifactFormat) strategy).setOutputComments(outputCommentsJson);
    }

    /**
     * Gets expected schema list
     */
    public Config getSchemaFiles() {
        return schemaFiles;
    }

    /**
     * Sets expected schema list
     * @param newSchemaFiles schema list to set to
     */
    public void setSchemaFiles(Config newSchemaFiles) {
        schemaFiles = newSchemaFiles;
    }

    /**
     * Gets set segment delimiters
     */
    protected DelimiterSet getDelimiters() {
        return strategy.getDelimiters();
    }

    /**
     * Sets the segment and element delimiters
     * @param ov set segment and element delimiters
     */
    protected void setDelimiters(DelimiterSet ov) {
        strategy.setDelimiters(ov);
    }

    protected FormatHandler getFormatHandler() {
        return strategy;
    }

    //	System Methods

    /**
     * Gets or sets the property named by the token.
     * @param token property name and, when setting, its value
     * @return the property value when queried, otherwise an empty string
     */
    @Override
    protected String handleProperty(ParameterToken token) throws SshException {
        // A valueless token reads the property and any other token sets it. A set returns an empty
        // string.
        if (token.nameEquals("XsdLoopIdentifier")) {
            if (token.isValueless())
                return loopIdentifier;
            else
                loopIdentifier = token.getValue();
        } else if (token.nameEquals("XsdRootElement")) {
            if (token.isValueless())
                return rootElement;
            else
                rootElement = token.getValue();
        } else if (token.nameEquals("ISA11IsRepetitionSeparator")) {
            if (token.isValueless())
                return isIsaRepetitionSeparator() + ""; //Convert to a string.
            else
                setIsaRepetitionSeparator(token.asBoolean());
        } else if (token.nameEquals("AllowSpaceCharAsComponentDelimiter")) {
            if (token.isValueless())
                return isAllowSpaceDelimiter() + ""; //Convert to a string.
            else
                setAllowSpaceDelimiter(token.asBoolean());
        } else if (token.nameEquals("CheckISAQualifiers")) {
            if (token.isValueless())
                return isCheckIsaQualifiers() + ""; //Convert to a string.
            else
                setCheckIsaQualifiers(token.asBoolean());
        } else if (token.nameEquals("X12AllowGS6DigitsDate")) {
            if (token.isValueless())
                return isAllowGs6DigitDate() + ""; //Convert to a string.
            else
                setAllowGs6DigitDate(token.asBoolean());
        } else if (token.nameEquals("printSchemas") && token.isValueless()) {
            return buildSchemaReport();
        } else if (token.nameEquals("SchemaVersion")) {
            if (token.isValueless())
                return schemaVersion;
            else
                schemaVersion = token.getValue();
        } else if (token.nameEquals("SchemaType")) {
            if (token.isValueless())
                return schemaType;
            else
                schemaType = token.getValue();
        } else if (token.nameEquals("SchemaDictionaryFile")) {
            if (token.isValueless())
                return schemaDictionaryFile;
            else
                schemaDictionaryFile = token.getValue();
        } else if (token.nameEquals("AddSchemaFilename") && !token.isValueless()) {
            schemaFiles.addSchema(token.getValue());
        } else if (token.nameEquals("UseXMLComments")) {
            if (token.isValueless())
                return getXmlCommentMode() == 1 ? "True" : "False"; //Convert to a string.
            else {
                // "2" is taken as a number; any other value as a boolean.
                if ((token.getValue().trim()).equals("2"))
                    setXmlCommentMode(token.asInt());
                else
                    setXmlCommentMode(token.asBoolean() ? 1 : 0);
            }
        } else if (token.nameEquals("OutputCommentsToJSON")) {
            if (token.isValueless())
                return isOutputCommentsJson() + "";
            else
                setOutputCommentsJson(token.asBoolean());
        } else if (token.nameEquals("StrictSchemaValidation")) {
            if (token.isValueless())
                return getSeverity() + ""; //Convert to a string.
            else
                setFailureSeverity(token.getValue());
        } else if (token.nameEquals("EDIStandard")) {
            if (token.isValueless())
                return getMode() + "";
            else
                setMode(token.asInt());
        } else if (token.nameEquals("CacheJSONSchemas")) {
            if (token.isValueless())
                return CacheRegistry.enabled + "";
            else {
                // CacheRegistry.enabled is global, so this changes caching for every instance.
                // Turning it off also clears what is cached.
                CacheRegistry.enabled = token.asBoolean();
                if (!token.asBoolean())
                    CacheRegistry.clearCache();
            }
        } else if (token.nameEquals("ClearSchemaCache")) {
            // Clears the cache whether or not the token has a value.
            CacheRegistry.clearCache();
        } else if (token.nameEquals("JSONElementPrefix")) {
            if (token.isValueless()) {
                return getJsonElementPrefix() + "";
            } else
                setJsonElementPrefix(token.getValue());
        } else if (token.nameEquals("EDIStandard")) {
            if (token.isValueless()) {
                return getMode() + "";
            } else {
                setMode(token.asInt());
            }
        } else if (token.nameEquals("SchemaFormat")) {
            if (token.isValueless()) {
                return getLoopCount() + ""; //Convert to a string.
            } else {
                setLoopCount(token.asInt());
            }
        } else {
            return super.handleProperty(token);
        }
        return "";
    }

    @Override
    public void report(int category, String message,
                                 int occurrence, String tag,
                                 String code, String severity,
                                 String detail, int position,
                                 int start, int end) {
        // Severity 1 warns and severity 2 throws. Any other value, including 0, ignores the
        // failure.
        if (getSeverity() == 1) {
            onValidationWarning(category,
                    message,
                    occurrence,
                    tag,
                    code,
                    severity,
                    detail,
                    position,
                    start,
                    end);
        } else if (getSeverity() == 2) {
            throw new SshException(1099, message);
        }
    }
    /**
     * Does nothing by default; subclasses override it to receive warnings at severity 1.
     */
    public void onValidationWarning(int category, String message,
                                 int occurrence, String tag,
                                 String code, String severity,
                                 String detail, int position,
                                 int start, int end) {

    }
    
    @SuppressWarnings("rawtypes")
	private String buildSchemaReport() {
        StringBuilder buf = new StringBuilder();
        Vector v = schemaFiles.getSchemas();
        for (int i = 0; i < v.size(); i++){ 
        	Object openItem = v.get(i);
            if (openItem instanceof TransactionSet){
            	TransactionSet li = (TransactionSet) openItem;
            	int indent = 0;
	            // Each report after the first is set apart by a dashed line, using CRLF line
	            // breaks.
	            if (i > 0) buf.append("\r\n------------------------------------------\r\n");
	            buf.append(li.getName());
	            buf.append("\r\n");
	            indent+=2;
	            for (int x = 0; x < li.getChildCount(); x++) {
	                // The transaction set is cast to ElementTableImpl before its children are
	                // read, so the instanceof test only filters out null children.
	                ElementTableImpl pn = ((ElementTableImpl)li).getChild(x); 
	                if (pn instanceof ElementTableImpl) appendReportNode(indent, pn, buf);
	            }
	            
            }
        }
        return buf.toString();
    }
    
    @SuppressWarnings("rawtypes")
	private void appendReportNode(int indent, ElementTableImpl pn, StringBuilder buf) {
    	// Each nesting level indents by two more spaces. Unused nodes show [NOT USED], and the
    	// rest show [min,max].
    	for (int i = 0; i < indent; i++) buf.append(" ");
    	buf.append(pn.getName());
    	if (pn.isNotUsed())
    		buf.append("[NOT USED]");
    	else {
    		buf.append("[");
    		buf.append(pn.getMinOccurs());
    		buf.append(",");
    		buf.append(pn.getMaxOccurs());
    		buf.append("]");
    	}
    	buf.append("\r\n");
    	indent+=2;
        for (int x = 0; x < pn.getChildCount(); x++) {
            ElementTableImpl child = pn.getChild(x);
            if (child instanceof ElementTableImpl) appendReportNode(indent, child, buf);
        }
    }
    //Maps a StrictSchemaValidation value to a severity.
    private void setFailureSeverity(String strValue) {
        // "Fail" and "Warn" are matched ignoring case. Anything unrecognized, including an empty
        // value, maps to severity 0, which ignores failures.
        if (strValue.equalsIgnoreCase("Fail") || strValue.equals("2"))
            severity = 2;
        else if (strValue.equalsIgnoreCase("Warn") || strValue.equals("1"))
            severity = 1;
        else
            severity = 0;
    }

    //Helper methods used by other classes in this package.
    TransactionSet findLoop(String identifier) {
        return schemaFiles.findTransactionSet(getFormatHandler(), identifier);
    }

    char getCharValue(ParameterToken token) throws SshException {
        return getCharValue(token, false);
    }

    char getCharValue(ParameterToken token, boolean oneCharOnly) throws SshException {
        String x = token.getValue();
        // Exactly one character is needed. An empty value only returns char 0 when oneCharOnly is
        // set, and every other value throws.
        if (x.length() == 1) return x.charAt(0);
        if (oneCharOnly && x.length() == 0) return 0;
        throw new SshException(0, "Invalid value for property: " + token.getName());
    }


}
