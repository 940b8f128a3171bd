package LorbeVel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class EdiTranslator extends ParserSettings
	implements ResponseHandler2, ResponseListener {

	// Input and output settings
	private String inputText = "";
	private String inputFilePath = "";
	private TextBuffer3 outputBuffer = new TextBuffer3();
	private String outputFilePath = "";
	private boolean overwrite;
	private int inputFormat;
	private int outputFormat;
	private DelimiterSet userDelimiters = null;
	private DelimiterSet parsedDelimiters = null;
	private String renamingRules = "";
	private String encoding = "ASCII";
	private String outputEncoding = "";
	private String ixMetaXml = "";
	private String gsMetaXml = "";
	private String txMetaXml = "";
	private String namespace = "http://www.edi-translator.example";

	// Translation options and parse state
	private boolean includeFooters;
	private boolean closeStreamAfterTranslate;
	private boolean crossFieldValidation;
	private boolean fieldDatatypeValidation;
	private boolean expandQualifierValues;
	private int pendingIndex;
	private int componentType;
	private int headerLevel;
	// bit 1: interchange open, bit 2: functional group open, bit 4: transaction set open
	private int openControlMask;
	private String isaDelimiter;
	private boolean useSchemaId;
	private boolean preserveWhitespace;
	private boolean allowShortIsa;
	private boolean alwaysOutputFunctionalGroup;
	private boolean outputDelimitersAttr;

	protected boolean strictMode;

	// Components and work areas
	private EdiParser lexer;
	private XmlWriter xmlWriter;
	private Segment currentControl;
	private Vector elementPath = new Vector(); // String values
	private Vector renamedFrom = new Vector();
	private Vector renamedTo = new Vector(); // String values

	private Vector pendingSchemas = new Vector();
	private Vector pendingSegments = new Vector();

	private TextBuffer3 tempBuffer = new TextBuffer3();
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private boolean generateMetaIncluded;
	private boolean generateNullAttr;

	// Event sink
	private CertificateEventListener listener = null;

	private boolean busy;

	// Construction

	public EdiTranslator(Object ctx, Object settings) {
		super(settings);
		if (ctx != null && ctx instanceof CertificateEventListener) {
			listener = (CertificateEventListener) ctx;
		}
		lexer = new EdiParser(this);
		lexer.setErrorHandler(this);
		xmlWriter = new XmlWriter(this, new Object());
		currentControl = null;
		closeStreamAfterTranslate = true;
		crossFieldValidation = false;
		fieldDatatypeValidation = false;
		includeFooters = true;
		encoding = "ASCII";
		namespace = "http://www.edi-translator.example";
		strictMode = true;
		outputDelimitersAttr = true;
		generateMetaIncluded = true;
		generateNullAttr = true;
		expandQualifierValues = false;
		userDelimiters = null;
		parsedDelimiters = new DelimiterSet();
		reset();
	}

	private void reset() {
		overwrite = false;
		inputFormat = 0;
		outputFormat = 1;
		inputText = "";
		inputFilePath = "";
		outputBuffer.clear();
		outputFilePath = "";
		inputStream = null;
		outputStream = null;
		pendingIndex = -1;
		componentType = 1;
		headerLevel = 3;
		openControlMask = 0;
		useSchemaId = false;
		preserveWhitespace = false;
		allowShortIsa = false;
		isaDelimiter = "";
		alwaysOutputFunctionalGroup = false;
		busy = false;
		currentControl = null;
		elementPath.clear();
		renamedFrom.clear();
		renamedTo.clear();
		pendingSegments.clear();
		lexer.reset();
		xmlWriter.reset();
		pendingSchemas.clear();
		tempBuffer.clear();
	}

	public void setFailureSeverity(String value) {
		inputFilePath = value;
	}

	public String getOutputData() {
		return outputBuffer.getText();
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String value) {
		encoding = value;
	}

	public String getOutputEncoding() {
		return outputEncoding;
	}

	public void setOutputEncoding(String value) {
		outputEncoding = value;
	}

	public int getComponentType() {
		return componentType;
	}

	public void setComponentType(int value) {
		// Changing the component type drops any delimiters the user set, so the delimiter getters
		// fall back to the defaults for the new type.
		if (componentType != value) {
			componentType = value;
			userDelimiters = null;
		}
	}

	public void setInputFormat(int value) {
		// In strict mode the input values 2 to 6 pick component types 0 to 4 and all use input
		// format 0. Value 0 maps to 1, and every other value maps to 2.
		if (strictMode) {
			if (value == 2) {
				setComponentType(0);
				inputFormat = 0;
			} else if (value == 3) {
				setComponentType(1);
				inputFormat = 0;
			} else if (value == 4) {
				setComponentType(2);
				inputFormat = 0;
			} else if (value == 5) {
				setComponentType(3);
				inputFormat = 0;
			} else if (value == 6) {
				setComponentType(4);
				inputFormat = 0;
			} else if (value == 0) {
				inputFormat = 1;
			} else {
				inputFormat = 2;
			}
		} else {
			inputFormat = value;
		}
	}

	public void setOverwrite(boolean value) {
		overwrite = value;
	}

	public void setUseSchemaId(boolean value) {
		useSchemaId = value;
	}

	@Override
	public void setMode(int value) {
		int newComponent = componentType;
		// Mode values map to component types as 0 to 1, 1 to 0, and 3, 4, 5 to 2, 3, 4. Any other
		// mode keeps the current type.
		switch (value) {
		case 0:
			newComponent = 1;
			break;
		case 1:
			newComponent = 0;
			break;
		case 3:
			newComponent = 2;
			break;
		case 4:
			newComponent = 3;
			break;
		case 5:
			newComponent = 4;
			break;
		}
		setComponentType(newComponent);
		super.setMode(value);
		// The X12 meta XML and whitespace options are pushed to the handler only while the mode
		// yields format type 2, so changing them later takes effect at the next setMode.
		FormatHandler fmt = getFormatHandler();
		if (fmt.getFormatType() == 2) {
			X12Format x12Fmt = (X12Format) fmt;
			x12Fmt.setIxMetaXml(ixMetaXml);
			x12Fmt.setGsMetaXml(gsMetaXml);
			x12Fmt.setTxMetaXml(txMetaXml);
			x12Fmt.setXmlCommentMode(getXmlCommentMode());
			x12Fmt.setPreserveWhitespace(preserveWhitespace);
		}
		lexer.setReader(fmt);
	}

	public boolean getExpandQualifierValues() {
		return expandQualifierValues;
	}

	public void setExpandQualifierValues(boolean value) {
		expandQualifierValues = value;
	}

	public void translate() throws ParseException {
		checkNotBusy();
		// Formats 1 and 2 cannot be translated into each other. With strictMode on, input and
		// output must also be different formats.
		if (inputFormat == 1 && outputFormat == 2 || inputFormat == 2 && outputFormat == 1) {
			throw new ParseException(1105, "Translation between JSON and XML is not supported.");
		}
		if (strictMode && inputFormat == outputFormat) {
			throw new ParseException(1105, "InputFormat and OutputFormat must be different.");
		}

		beginTranslation();
		configureWriters();

		outputBuffer.clear();
		busy = true;
		// An output stream opened here from outputFilePath is always closed afterwards, whatever
		// closeStreamAfterTranslate says. A stream supplied from outside is only closed when that
		// setting is true.
		boolean shouldClose = closeStreamAfterTranslate;
		try {
			if (outputStream == null && !Strings.isEmpty(outputFilePath)) {
				shouldClose = true;
				outputStream = openOutputStream(outputFilePath);
			}
			if (inputStream != null) {
				parseStream(inputStream);
			} else if (!Strings.isEmpty(inputFilePath)) {
				parseFile(inputFilePath);
			} else {
				parseString(inputText);
			}
			checkOpenSegments();
		} finally {
			// busy is cleared in finally, so a failed parse does not leave the component locked
			// for the next call.
			busy = false;
			if (shouldClose && outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public void setSchemaFiles(Config value) {
		super.setSchemaFiles(value);
		xmlWriter.setSchemaFiles(value);
	}

	@Override
	protected String handleProperty(ParameterToken token) throws ParseException {
		// This if stands apart from the else-if chain below. Setting Encoding therefore falls
		// through to the final else and is also passed to the superclass.
		if (token.nameEquals("Encoding")) {
			if (token.isValueless()) return this.getEncoding();
			this.setEncoding(token.getValue());
		}
		if (token.nameEquals("OutputEncoding")) {
			if (token.isValueless()) return this.getOutputEncoding();
			this.setOutputEncoding(token.getValue());
		} else if (token.nameEquals("CrossFieldValidationEnabled")) {
			if (token.isValueless()) return "" + crossFieldValidation;
			crossFieldValidation = token.asBoolean();
		} else if (token.nameEquals("FieldDatatypeValidationEnabled")) {
			if (token.isValueless()) return "" + fieldDatatypeValidation;
			fieldDatatypeValidation = token.asBoolean();
		} else if (token.nameEquals("RenamingRulesData")) {
			if (token.isValueless()) return this.renamingRules;
			this.renamingRules = token.getValue();
		} else if (token.nameEquals("CloseStreamAfterTranslate")) {
			if (token.isValueless()) return "" + closeStreamAfterTranslate;
			closeStreamAfterTranslate = token.asBoolean();
		} else if (token.nameEquals("ComponentType")) {
			if (token.isValueless()) return "" + getComponentType();
			setComponentType(token.asInt());
		} else if (token.nameEquals("IXMetaXML")) {
			if (token.isValueless()) return this.ixMetaXml;
			this.ixMetaXml = token.getValue();
		} else if (token.nameEquals("GSMetaXML")) {
			if (token.isValueless()) return this.gsMetaXml;
			this.gsMetaXml = token.getValue();
		} else if (token.nameEquals("TXMetaXML")) {
			if (token.isValueless()) return this.txMetaXml;
			this.txMetaXml = token.getValue();
		} else if (token.nameEquals("XsdLoopIdentifier") || token.nameEquals("XsdRootElement") || token.nameEquals("SchemaDictionaryFile") || token.nameEquals("UseXMLComments")) {
			xmlWriter.handleProperty(token);
			return super.handleProperty(token);
		} else if (token.nameEquals("IncludeFooters")) {
			if (token.isValueless()) return "" + includeFooters;
			includeFooters = token.asBoolean();
		} else if (token.nameEquals("AllowShortISA")) {
			if (token.isValueless()) return "" + allowShortIsa;
			allowShortIsa = token.asBoolean();
		} else if (token.nameEquals("ISADelimiter")) {
			if (token.isValueless()) return "" + isaDelimiter;
			isaDelimiter = token.getValue();
		} else if (token.nameEquals("AllowTrailingSeparator")) {
			if (token.isValueless()) return "" + lexer.isLenient();
			lexer.setLenient(token.asBoolean());
		} else if (token.isValueless() && token.nameEquals("EDIStandardVersion")) {
			return this.getStrategyName();
		} else if (token.nameEquals("ParsedDelimiters") && token.isValueless()) {
			return "" + parsedDelimiters.getSegmentDelimiter() + parsedDelimiters.getElementDelimiter() + parsedDelimiters.getComponentDelimiter() + parsedDelimiters.getDataSeparator() + parsedDelimiters.getRepetitionChar() + parsedDelimiters.getReleaseChar() + parsedDelimiters.getTerminator();
		} else if (token.nameEquals("ElementDelimiter")) {
			if (token.isValueless()) return "" + currentDelimiters().getElementDelimiter();
			// The first delimiter set by the user starts from a fresh copy of the defaults for the
			// current component type, and the changes go into that copy.
			userDelimiters = currentDelimiters();
			userDelimiters.setElementDelimiter(getCharValue(token));
		} else if (token.nameEquals("SegmentDelimiter")) {
			if (token.isValueless()) return "" + currentDelimiters().getSegmentDelimiter();
			userDelimiters = currentDelimiters();
			userDelimiters.setSegmentDelimiter(getCharValue(token, true));
		} else if (token.nameEquals("ComponentDelimiter")) {
			if (token.isValueless()) return "" + currentDelimiters().getComponentDelimiter();
			userDelimiters = currentDelimiters();
			userDelimiters.setComponentDelimiter(getCharValue(token));
		} else if (token.nameEquals("ReleaseChar")) {
			if (token.isValueless()) return "" + currentDelimiters().getReleaseChar();
			userDelimiters = currentDelimiters();
			userDelimiters.setReleaseChar(getCharValue(token));
		} else if (token.nameEquals("RepetitionChar")) {
			if (token.isValueless()) return "" + currentDelimiters().getRepetitionChar();
			userDelimiters = currentDelimiters();
			userDelimiters.setRepetitionChar(getCharValue(token, true));
		} else if (token.nameEquals("ExpandQualifierValues")) {
			if (token.isValueless()) return "" + getExpandQualifierValues();
			setExpandQualifierValues(token.asBoolean());
			xmlWriter.setExpandQualifierValues(getExpandQualifierValues());
		} else if (token.nameEquals("IncludeUNA") || token.nameEquals("IncludeEmptyElements")) {
			return xmlWriter.handleProperty(token);
		} else if (token.nameEquals("Namespace")) {
			if (token.isValueless()) return this.namespace;
			this.namespace = token.getValue();
		} else if (token.nameEquals("UseSchemaId")) {
			if (token.isValueless()) return "" + useSchemaId;
			useSchemaId = token.asBoolean();
		} else if (token.nameEquals("PreserveWhitespace")) {
			if (token.isValueless()) return "" + preserveWhitespace;
			preserveWhitespace = token.asBoolean();
		} else if (token.nameEquals("GenerateXMLEDI") && token.isValueless()) {
			return generateXmlEdi();
		} else if (token.nameEquals("GenerateXMLEDIIncludeMeta")) {
			if (token.isValueless()) return "" + generateMetaIncluded;
			generateMetaIncluded = token.asBoolean();
		} else if (token.nameEquals("GenerateXMLEDIIncludeNullAttr")) {
			if (token.isValueless()) return "" + generateNullAttr;
			generateNullAttr = token.asBoolean();
		} else if (token.nameEquals("GetFieldValue") && token.isValueless()) {
			return getFieldValue(token.getIndexText());
		} else if (token.nameEquals("AlwaysOutputFunctionalGroup")) {
			if (token.isValueless()) return "" + alwaysOutputFunctionalGroup;
			alwaysOutputFunctionalGroup = token.asBoolean();
		} else if (token.nameEquals("OutputDelimitersAttrInXML")) {
			if (token.isValueless()) return "" + outputDelimitersAttr;
			outputDelimitersAttr = token.asBoolean();
		} else if (token.nameEquals("LastIXControlNumber")) {
			if (token.isValueless()) return "" + lexer.getInterchangeId();
		} else if (token.nameEquals("LastTransactionControlNumber")) {
			if (token.isValueless()) return "" + lexer.getTransactionId();
		} else {
			return super.handleProperty(token);
		}
		return "";
	}

	private DelimiterSet currentDelimiters() {
		if (userDelimiters == null) return defaultDelimiters();
		return userDelimiters;
	}

	private DelimiterSet defaultDelimiters() {
		DelimiterSet delims = new DelimiterSet();
		if (componentType == 0) {
			DefaultDelimiters ed = new DefaultDelimiters();
			ed.applyTo(delims);
		} else if (componentType == 1) {
			InterchangeHandler ix = new InterchangeHandler();
			ix.applyTo(delims);
		} else if (componentType == 2) {
			BatchSegmentSyntax syntax = new BatchSegmentSyntax();
			syntax.applyTo(delims);
		} else if (componentType == 3) {
			X12Envelope env = new X12Envelope();
			env.applyTo(delims);
		} else if (componentType == 4) {
			FlatFileDelimiters flatFileDelimiters = new FlatFileDelimiters();
			flatFileDelimiters.applyTo(delims);
		}
		return delims;
	}

	private int getTrailerCount(Segment segment) {
		if (segment.getElementCount() <= 0) return 0;
		return Strings.toInt(segment.getElement(0).getValue());
	}

	private void checkNotBusy() throws ParseException {
		if (busy) throw new ParseException(1100, "Component is busy.");
	}

	private void parseString(String input) throws ParseException {
		lexer.startDocument();
		for (int i = 0; i < input.length(); i++) {
			lexer.feed(input.charAt(i));
		}
		lexer.endDocument();
	}

	private void parseStream(InputStream stream) throws ParseException {
		try {
			InputStreamReader reader = new InputStreamReader(stream, encoding);
			char[] buf = new char[10000];
			int count;
			lexer.startDocument();
			while ((count = reader.read(buf, 0, buf.length)) > 0) {
				for (int i = 0; i < count; i++) {
					lexer.feed(buf[i]);
				}
				updateState();
			}
			lexer.endDocument();
		} catch (UnsupportedEncodingException e) {
			throw new ParseException(e, 303, ParseException.describe(e));
		} catch (IOException e) {
			throw new ParseException(e, 303, ParseException.describe(e));
		}
	}

	private void parseFile(String path) throws ParseException {
		BufferedReader reader = null;
		try {
			reader = CommonUtil.openReader(new FileInputStream(path), encoding);
			char[] buf = new char[10000];
			int count;
			lexer.startDocument();
			while ((count = reader.read(buf, 0, buf.length)) > 0) {
				for (int i = 0; i < count; i++) {
					lexer.feed(buf[i]);
				}
			}
			lexer.endDocument();
		} catch (IOException e) {
			throw new ParseException(e, 303, "Could not parse EDI file: " + ParseException.describe(e));
		} finally {
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void checkOpenSegments() throws ParseException {
		// Leftover raw text in the lexer means the last segment had no terminator. That check
		// comes first, ahead of the control checks, which then run innermost first: transaction,
		// then group, then interchange.
		if (lexer.getRawText().trim().length() > 0) throw new ParseException(1014, "Invalid input: Document contains incomplete segments.");
		if ((openControlMask & 4) != 0) throw new ParseException(1015, "Invalid input: Document contains an open transaction set.");
		if ((openControlMask & 2) != 0) throw new ParseException(1015, "Invalid input: Document contains an open functional group.");
		if ((openControlMask & 1) != 0) throw new ParseException(1015, "Invalid input: Document contains an open interchange.");
	}

	private void configureWriters() {
		// Output is encoded with outputEncoding when it is set, and with the input encoding when
		// it is empty.
		xmlWriter.setEncoding(outputEncoding.length() > 0 ? getOutputEncoding() : getEncoding());
		xmlWriter.setCheckIsaQualifiers(super.isCheckIsaQualifiers());
		xmlWriter.setAllowGs6DigitDate(super.isAllowGs6DigitDate());
		// The component type chooses the lexer mode, and the writer's syntax version always
		// matches it. Input format 0 is parsed natively and writes format 2 or 1, while inputs 1
		// and 2 are read through modes 2 and 6 respectively. Component type 5 is only reachable
		// through a ComponentType setting.
		if (componentType == 0) {
			if (inputFormat == 0) {
				setMode(1);
				if (outputFormat == 2) {
					xmlWriter.setMode(6);
					EdifactFormat edifact = (EdifactFormat) xmlWriter.getFormatHandler();
					edifact.setSyntaxVersion(1);
				} else if (outputFormat == 1) {
					xmlWriter.setMode(2);
					X12Format x12 = (X12Format) xmlWriter.getFormatHandler();
					x12.setSyntaxVersion(1);
					x12.setSchemaNamespace(namespace);
					x12.setOutputDelimiters(outputDelimitersAttr);
				}
			} else if (inputFormat == 1) {
				setMode(2);
				xmlWriter.setMode(1);
			} else if (inputFormat == 2) {
				setMode(6);
				((EdifactFormat) getFormatHandler()).setSyntaxVersion(1);
				xmlWriter.setMode(1);
			}
		} else if (componentType == 1) {
			if (inputFormat == 0) {
				setMode(0);
				if (outputFormat == 2) {
					xmlWriter.setMode(6);
					EdifactFormat edifact = (EdifactFormat) xmlWriter.getFormatHandler();
					edifact.setSyntaxVersion(0);
				} else if (outputFormat == 1) {
					xmlWriter.setMode(2);
					X12Format x12 = (X12Format) xmlWriter.getFormatHandler();
					x12.setSyntaxVersion(0);
					x12.setSchemaNamespace(namespace);
					x12.setOutputDelimiters(outputDelimitersAttr);
				}
			} else if (inputFormat == 1) {
				setMode(2);
				xmlWriter.setMode(0);
			} else if (inputFormat == 2) {
				setMode(6);
				((EdifactFormat) getFormatHandler()).setSyntaxVersion(0);
				xmlWriter.setMode(0);
			}
		} else if (componentType == 5) {
			if (inputFormat == 0) {
				setMode(7);
				if (outputFormat == 2) {
					xmlWriter.setMode(6);
					EdifactFormat edifact = (EdifactFormat) xmlWriter.getFormatHandler();
					edifact.setSyntaxVersion(7);
				} else if (outputFormat == 1) {
					xmlWriter.setMode(2);
					X12Format x12 = (X12Format) xmlWriter.getFormatHandler();
					x12.setSyntaxVersion(7);
					x12.setSchemaNamespace(namespace);
					x12.setOutputDelimiters(outputDelimitersAttr);
				}
			} else if (inputFormat == 1) {
				setMode(2);
				xmlWriter.setMode(7);
			} else if (inputFormat == 2) {
				setMode(6);
				((EdifactFormat) getFormatHandler()).setSyntaxVersion(7);
				xmlWriter.setMode(7);
			}
		} else if (componentType == 2) {
			if (inputFormat == 0) {
				setMode(3);
				if (outputFormat == 2) {
					xmlWriter.setMode(6);
					EdifactFormat edifact = (EdifactFormat) xmlWriter.getFormatHandler();
					edifact.setSyntaxVersion(3);
				} else if (outputFormat == 1) {
					xmlWriter.setMode(2);
					X12Format x12 = (X12Format) xmlWriter.getFormatHandler();
					x12.setSyntaxVersion(3);
					x12.setSchemaNamespace(namespace);
					x12.setOutputDelimiters(outputDelimitersAttr);
				}
			} else if (inputFormat == 1) {
				setMode(2);
				xmlWriter.setMode(3);
			} else if (inputFormat == 2) {
				setMode(6);
				((EdifactFormat) getFormatHandler()).setSyntaxVersion(3);
				xmlWriter.setMode(3);
			}
		} else if (componentType == 3) {
			if (inputFormat == 0) {
				setMode(4);
				if (outputFormat == 2) {
					xmlWriter.setMode(6);
					EdifactFormat edifact = (EdifactFormat) xmlWriter.getFormatHandler();
					edifact.setSyntaxVersion(4);
				} else if (outputFormat == 1) {
					xmlWriter.setMode(2);
					X12Format x12 = (X12Format) xmlWriter.getFormatHandler();
					x12.setSyntaxVersion(4);
					x12.setSchemaNamespace(namespace);
					x12.setOutputDelimiters(outputDelimitersAttr);
				}
			} else if (inputFormat == 1) {
				setMode(2);
				xmlWriter.setMode(4);
				((X12Format) getFormatHandler()).setSyntaxVersion(4);
			} else if (inputFormat == 2) {
				setMode(6);
				((EdifactFormat) getFormatHandler()).setSyntaxVersion(4);
				xmlWriter.setMode(4);
			}
		} else if (componentType == 4) {
			if (inputFormat == 0) {
				setMode(5);
				if (outputFormat == 2) {
					xmlWriter.setMode(6);
					EdifactFormat edifact = (EdifactFormat) xmlWriter.getFormatHandler();
					edifact.setSyntaxVersion(5);
				} else if (outputFormat == 1) {
					xmlWriter.setMode(2);
					X12Format x12 = (X12Format) xmlWriter.getFormatHandler();
					x12.setSyntaxVersion(5);
					x12.setSchemaNamespace(namespace);
					x12.setOutputDelimiters(outputDelimitersAttr);
				}
			} else if (inputFormat == 1) {
				setMode(2);
				xmlWriter.setMode(5);
				((X12Format) getFormatHandler()).setSyntaxVersion(5);
			} else if (inputFormat == 2) {
				setMode(6);
				((EdifactFormat) getFormatHandler()).setSyntaxVersion(5);
				xmlWriter.setMode(5);
			}
		}
		// Delimiters the user set replace the ones found during parsing, in both the lexer and the
		// writer.
		if (userDelimiters != null) {
			lexer.setDelimiters(userDelimiters);
			xmlWriter.setDelimiters(userDelimiters);
		}
		xmlWriter.setLineEndMode(headerLevel);
		xmlWriter.setUseSchemaId(useSchemaId);
		xmlWriter.setNoMemoryBuffer(true);
		xmlWriter.setFormatFlag(false);
		lexer.setMode(getSeverity());
		lexer.setVerifyControl(allowShortIsa);
		lexer.setSegmentPrefix(isaDelimiter);
		lexer.setAckEnabled(crossFieldValidation);
		lexer.setStrictSyntax(fieldDatatypeValidation);
	}

	private void beginTranslation() {
		// State from the previous run is cleared here, but pending data in the lexer and writer is
		// reset before the modes are configured.
		lexer.reset();
		xmlWriter.reset();
		xmlWriter.setJsonElementPrefix(getJsonElementPrefix());
		xmlWriter.setOutputCommentsJson(isOutputCommentsJson());
		busy = false;
		openControlMask = 0;
		elementPath.clear();
		parsedDelimiters.reset();
	}

	private String mapName(String originalName) {
		// Renaming rules only apply when the input format is 0. In other directions names pass
		// through unchanged.
		if (inputFormat == 0) {
			int count = renamedFrom.size();
			for (int i = 0; i < count; i++) {
				if (originalName.equals(renamedFrom.get(i))) return (String) renamedTo.get(i);
			}
		}
		return originalName;
	}

	private String qualifyName(String name) {
		int count = elementPath.size();
		// The result is path entries joined by "/" with the name at the end; for a path [A, B] and
		// name N it gives "A/B/N".
		if (count == 0) return name;
		String result = "";
		for (int i = 0; i < count; i++) {
			result = result + (String) elementPath.get(i) + "/";
		}
		return result + name;
	}

	private OutputStream openOutputStream(String path) throws ParseException {
		if (Strings.isEmpty(path)) throw new ParseException(1000, "The file name cannot be empty.");
		if (!overwrite && Strings.fileExists(path)) throw new ParseException(304, "File exists and overwrite is set to false.");
		OutputStream result = null;
		try {
			result = new FileOutputStream(path);
			return result;
		} catch (Exception caught) {
			throw new ParseException(304, "Failed to create output stream for the file '" + path + "'.");
		}
	}

	private void finishSegment(Segment segment) {
		FormatHandler fmt = this.xmlWriter.getFormatHandler();
		// When a UNA header was found and the writer is still waiting for a header, the delimiters
		// found while lexing go to the output format, unless the user set delimiters explicitly.
		if (lexer.isUnaFound() && xmlWriter.isIncludeUna()) {
			xmlWriter.setIncludeUna(true);
			if (userDelimiters == null) {
				DelimiterSet d = lexer.getDelimiters();
				fmt.setDelimiters(d);
			}
		}
		xmlWriter.startInterchange("");
		if (fmt.isEmitting()) {
			emitElements(segment);
		}
	}

	private void endInterchange(Segment segment) {
		if (lexer.isUnaFound()) lexer.setUnaFound(false);
		FormatHandler fmt = getFormatHandler();
		FormatHandler p = fmt.getParent() != null ? fmt.getParent() : fmt;
		// A closing interchange segment is written when footers are on for input format 0, or
		// whenever the parent format asks for it.
		if (fmt.hasPendingSegment() && includeFooters && inputFormat == 0 || p.shouldEmit(segment)) {
			emitSegment(segment, true);
		}
		xmlWriter.endInterchange();
		xmlWriter.setUnaWritten(false);
	}

	private void emitGroupHeader(Segment segment) {
		xmlWriter.startGroup();
		emitElements(segment);
	}

	private void endGroup(Segment segment) {
		FormatHandler fmt = getFormatHandler();
		FormatHandler p = fmt.getParent() != null ? fmt.getParent() : fmt;
		if (includeFooters && inputFormat == 0 || p.shouldEmit(segment)) {
			emitSegment(segment, true);
		}
		xmlWriter.endGroup();
	}

	private void writeSegment(Segment segment) {
		FormatHandler inFormat = this.getFormatHandler();
		FormatHandler outFormat = this.xmlWriter.getFormatHandler();
		String formatted = inFormat.formatValue(segment);
		outFormat.setLastValue(inFormat.getLastValue());
		xmlWriter.startTransaction(formatted);
		if (outFormat.hasPendingElements()) {
			emitElements(segment);
		}
	}

	private void endTransaction(Segment segment) {
		if (getFormatHandler().isGroupEnd() && includeFooters && inputFormat == 0) {
			emitSegment(segment, true);
		}
		xmlWriter.endTransaction();
	}

	private void writeRaw(String text) {
		xmlWriter.startLoop(text);
	}

	private void flushWriter() {
		xmlWriter.endLoop();
	}

	private void emitControlSegment(Segment segment) {
		emitSegment(segment, false);
	}

	private void emitSegment(Segment segment, boolean isHeader) {
		if (segment.getDefinition() == null && segment.getError() != null) {
			throw segment.getError();
		}
		String name = mapName(segment.getName());
		// Segments whose mapped name matches no filter entry are dropped completely, element
		// content included.
		if (name != null && lengthOf(name) == 0) {
			return;
		}
		if (inputFormat == 0) {
			String qualified = qualifyName(segment.getName());
			// When a rule renamed the segment, both the new name and the source name are passed,
			// so the writer can record what the name was before.
			if (Strings.compareText(name, segment.getName()) == 0) {
				xmlWriter.startSegment(qualified, null, null, isHeader);
			} else {
				xmlWriter.startSegment(qualified, name, segment.getName(), isHeader);
			}
		} else {
			String qualified = qualifyName(name);
			xmlWriter.startSegment(qualified, null, null, isHeader);
		}
		emitElements(segment);
		xmlWriter.endSegment();
	}

	private void emitElements(Segment segment) {
		// Any exception while writing elements is swallowed, so one bad element ends the rest of
		// this segment quietly instead of failing the translation.
		try {
			int count = segment.getElementCount();
			for (int i = 0; i < count; i++) {
				DataElement element = segment.getElement(i);
				String name = mapName(element.getName());
				if (name == null || lengthOf(name) != 0) {
					xmlWriter.writeDataElement(element, name);
				}
			}
		} catch (Exception ignored) {
		}
	}

	private String nillableAttr(ElementDefinition def) {
		// Only required elements, with a minimum length above zero, that are nillable get the
		// nillable marker.
		if (def.isNillable() && def.getMinLength() > 0) return "nillable=\"true\"";
		return "";
	}

	private String generateXmlEdi() {
		Vector transactions = this.getSchemaFiles().getSchemaList();
		if (transactions.size() == 0) throw new ParseException(1005, "No schema.");
		// The skeleton is built from the last schema loaded.
		TransactionSet txSet = (TransactionSet) transactions.get(transactions.size() - 1);
		FormatHandler fmt = this.getFormatHandler();
		fmt.setExpandQualifiers(expandQualifierValues);
		DataSection meta = fmt.getSection(fmt.getInterchangeTag());
		DataSection gsMeta = fmt.getSection(fmt.getGroupStartTag());
		StringBuilder sb = new StringBuilder();
		String ind = "  ";
		String eol = "\r\n";
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append(eol);
		sb.append("<Interchange Delimiters=\"Delimiters1\" xmlns=\"" + this.namespace + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		sb.append(eol);
		if (generateMetaIncluded && fmt.isEmitting()) {
			sb.append(ind);
			sb.append("<Meta>");
			sb.append(eol);
			appendSegment(sb, ind + ind, ind, eol, meta, true);
			sb.append(ind);
			sb.append("</Meta>");
			sb.append(eol);
		}
		if (alwaysOutputFunctionalGroup) {
			sb.append(ind);
			sb.append("<FunctionalGroup>");
			sb.append(eol);
			if (generateMetaIncluded) {
				sb.append(ind + ind);
				sb.append("<Meta>");
				sb.append(eol);
				appendSegment(sb, ind + ind + ind, ind, eol, gsMeta, true);
				sb.append(ind + ind);
				sb.append("</Meta>");
				sb.append(eol);
			}
		}
		sb.append(ind + ind);
		sb.append("<TransactionSet>");
		sb.append(eol);
		this.appendTransactionSet(sb, ind + ind + ind, ind, eol, txSet);
		sb.append(ind + ind);
		sb.append("</TransactionSet>");
		sb.append(eol);
		if (alwaysOutputFunctionalGroup) {
			sb.append(ind);
			sb.append("</FunctionalGroup>");
			sb.append(eol);
		}
		sb.append("</Interchange>");
		// The placeholder runs written by elementValue are swapped for usable control values. For
		// X12 the two cases are segment-named tags (ST01) or numeric tags (_143); for a version
		// code "00401", GS08 becomes "004010". For EDIFACT the version code's first character
		// becomes the version and the rest becomes the release.
		if (sb.indexOf("ST01") > 0) {
			replaceAll(sb, "xxx</ST01>", txSet.getTransactionSetCode() + "</ST01>");
			replaceAll(sb, "xxxxXXXXX</ST02>", "0001</ST02>");
			replaceAll(sb, "xxxxXXXXX</SE02>", "0001</SE02>");
			replaceAll(sb, "xxxxx</ISA12>", txSet.getVersionCode() + "</ISA12>");
			replaceAll(sb, "xXXXXXXXXXXX</GS08>", txSet.getVersionCode() + "0</GS08>");
		} else if (sb.indexOf("</_143>") > 0) {
			replaceAll(sb, "xxx</_143>", txSet.getTransactionSetCode() + "</_143>");
			replaceAll(sb, "xxxxXXXXX</_329>", "0001</_329>");
			replaceAll(sb, "xxxxx</ISA12>", txSet.getVersionCode() + "</ISA12>");
			replaceAll(sb, "xXXXXXXXXXXX</GS08>", txSet.getVersionCode() + "0</GS08>");
		}
		if (sb.indexOf("UNH") > 0) {
			replaceAll(sb, "XXXXXXXXXXXXXX</UNH1>", "1</UNH1>");
			replaceAll(sb, "XXXXXXXXXXXXXX</UNT2>", "1</UNT2>");
			replaceAll(sb, "XXXXXX</UNH2.1>", txSet.getTransactionSetCode() + "</UNH2.1>");
			replaceAll(sb, "XXX</UNH2.2>", txSet.getVersionCode().charAt(0) + "</UNH2.2>");
			replaceAll(sb, "XXX</UNH2.3>", txSet.getVersionCode().substring(1) + "</UNH2.3>");
		} else if (sb.indexOf("</_0062>") > 0) {
			replaceAll(sb, "XXXXXXXXXXXXXX</_0062>", "1</_0062>");
			replaceAll(sb, "XXXXXX</_0065>", txSet.getTransactionSetCode() + "</_0065>");
			replaceAll(sb, "XXX</_0052>", txSet.getVersionCode().charAt(0) + "</_0052>");
			replaceAll(sb, "XXX</_0054>", StringUtil.substringFrom(txSet.getVersionCode(), 1) + "</_0054>");
		}
		return sb.toString();
	}

	private String getFieldValue(String indexes) {
		Segment seg = currentControl;
		if (seg == null || seg.getElementCount() <= 0) return null;
		String[] parts = StringUtil.split(indexes, ",", true);
		// Indexes are a list of one to four comma-separated parts: element, component, data node,
		// and sub value. Any index out of range returns null.
		if (parts.length <= 0 || parts.length > 4) return null;
		int partIdx = StringUtil.parseIndex(parts[0]);
		if (partIdx < 0 || partIdx >= seg.getElementCount()) return null;
		DataElement element = seg.getElement(partIdx);
		if (parts.length == 1) return element.getValue();
		int compIdx = StringUtil.parseIndex(parts[1]);
		// Component index 0 is always accepted, even when the element reports no components.
		if (compIdx < 0 || compIdx > 0 && compIdx >= element.getComponentCount()) return null;
		element.selectComponent(compIdx);
		if (parts.length == 2) return element.getValue();
		int dataIdx = StringUtil.parseIndex(parts[2]);
		if (dataIdx < 0 || dataIdx >= element.getNodeCount()) return null;
		SchemaNode node = element.getNode(dataIdx);
		if (parts.length == 3) return node.getRawValue();
		int subDataIdx = StringUtil.parseIndex(parts[3]);
		if (subDataIdx < 0 || subDataIdx >= node.getChildCount()) return null;
		return node.getValueAt(subDataIdx);
	}

	private void appendTransactionSet(StringBuilder sb, String ind, String step, String eol, TransactionSet txSet) {
		sb.append(ind);
		sb.append("<" + X12Format.tagName(txSet) + " " + typeAttr("TransactionSet") + ">");
		sb.append(eol);
		DataSection meta = (DataSection) ((ElementTableImpl) txSet).getChild(0);
		sb.append(ind + step);
		sb.append("<Meta>");
		sb.append(eol);
		appendSegment(sb, ind + step + step, step, eol, meta, true);
		sb.append(ind + step);
		sb.append("</Meta>");
		sb.append(eol);
		for (int i = 1; i < txSet.getChildCount(); i++) {
			ElementTableImpl child = ((ElementTableImpl) txSet).getChild(i);
			// A node of type 3 is unwrapped to its first child before dispatching. Types other
			// than loop (2) or segment (1) are skipped.
			if (child.getNodeType() == 3 && child.getChildCount() > 0) child = child.getChild(0);
			if (child.getNodeType() == 2) {
				appendLoop(sb, ind + step, step, eol, (NestedNameNode) child);
			} else if (child.getNodeType() == 1) {
				appendSegment(sb, ind + step, step, eol, (DataSection) child, false);
			}
		}
		sb.append(ind);
		sb.append("</" + X12Format.tagName(txSet) + ">");
		sb.append(eol);
	}

	private void appendLoop(StringBuilder sb, String ind, String step, String eol, NestedNameNode loop) {
		if (loop.isEmpty()) return;
		sb.append(ind);
		sb.append("<" + loop.getName() + " " + typeAttr("Loop") + ">");
		sb.append(eol);
		for (int i = 0; i < loop.getChildCount(); i++) {
			ElementTableImpl child = loop.getChild(i);
			if (child.getNodeType() == 3 && child.getChildCount() > 0) child = child.getChild(0);
			if (child.getNodeType() == 2) {
				appendLoop(sb, ind + step, step, eol, (NestedNameNode) child);
			} else if (child.getNodeType() == 1) {
				appendSegment(sb, ind + step, step, eol, (DataSection) child, false);
			}
		}
		sb.append(ind);
		sb.append("</" + loop.getName() + ">");
		sb.append(eol);
	}

	private void appendSegment(StringBuilder sb, String ind, String step, String eol, DataSection seg, boolean isMeta) {
		if (!includeFooters && getFormatHandler().isExcluded(seg.getTag())) return;
		String ind2 = isMeta ? ind : ind + step;
		if (!isMeta) {
			sb.append(ind);
			sb.append("<" + seg.getDisplayText() + " " + typeAttr("Segment") + ">");
			sb.append(eol);
		}
		for (int i = 0; i < seg.getEntryCount(); i++) {
			AbstractDataSpec spec = seg.getEntry(i);
			if (spec.getKind() == 1) {
				this.appendSimpleElement(sb, ind2, step, eol, (ElementDefinition) spec);
			} else if (spec.getKind() == 2) {
				appendComposite(sb, ind2, step, eol, (ExprList) spec);
			}
		}
		if (!isMeta) {
			sb.append(ind);
			sb.append("</" + seg.getDisplayText() + ">");
			sb.append(eol);
		}
	}

	private void appendSimpleElement(StringBuilder sb, String ind, String step, String eol, ElementDefinition ele) {
		String name = Strings.toXmlName(this.mapName(this.useSchemaId && lengthOf(ele.getLabel()) > 0 ? ele.getLabel() : ele.getName()));
		if (name.length() <= 0) return;
		String eleVal = elementValue(ele);
		boolean isNullable = generateNullAttr && nillableAttr(ele).length() > 0;
		if (eleVal.length() > 0) {
			sb.append(ind);
			sb.append("<" + name + (getXmlCommentMode() == 0 ? " desc=\"\"" : "") + (isNullable ? " xsi:nil=\"false\"" : "") + ">");
			sb.append(eleVal);
			sb.append("</" + name + ">");
		} else {
			sb.append(ind);
			sb.append("<" + name + (getXmlCommentMode() == 0 ? " desc=\"\"" : "") + "/>");
		}
		sb.append(eol);
	}

	private void appendComposite(StringBuilder sb, String ind, String step, String eol, ExprList composite) {
		String name = Strings.toXmlName(this.mapName(this.useSchemaId && lengthOf(composite.getLabel()) > 0 ? composite.getLabel() : composite.getName()));
		if (name.length() <= 0) return;
		sb.append(ind);
		sb.append("<" + name + " " + typeAttr("Composite") + (getXmlCommentMode() == 0 ? " desc=\"\"" : "") + ">");
		sb.append(eol);
		for (int i = 0; i < composite.childCount(); i++) {
			AbstractDataSpec spec = composite.getChild(i);
			if (spec.isKindTwo()) {
				appendComposite(sb, ind + step, step, eol, (ExprList) spec);
			} else {
				appendSimpleElement(sb, ind + step, step, eol, (ElementDefinition) spec);
			}
		}
		sb.append(ind);
		sb.append("</" + name + ">");
		sb.append(eol);
	}

	private String typeAttr(String kind) {
		return "type=\"" + kind + "\"";
	}

	private String elementValue(ElementDefinition element) {
		StringBuilder sb = new StringBuilder();
		// A placeholder is a run of "x" for the required length followed by "X" up to the maximum.
		// For min 2 and max 5 that gives "xxXXX". If the optional part is 128 or longer, a fixed
		// prefix and the count are written instead, for example "....(200)".
		for (int i = 0; i < element.getMinLength(); i++) {
			sb.append("x");
		}
		if (element.getMaxLength() - element.getMinLength() < 128) {
			for (int i = element.getMinLength(); i < element.getMaxLength(); i++) {
				sb.append("X");
			}
		} else {
			sb.append("XXXXXXXXXXXXXXXX....(").append(element.getMaxLength() - element.getMinLength()).append(")");
		}
		return expandQualifierValues && element.isCodeElement() ? "<" + "Code" + ">" + sb.toString() + "</" + "Code" + "><" + "Value" + "/>" : sb.toString();
	}

	private static void replaceAll(StringBuilder sb, String search, String replacement) {
		if (search == null || search.length() == 0) return;
		if (replacement == null) replacement = "";
		int searchIndex = 0;
		// The search starts again past the inserted text, so a replacement that contains the
		// search text cannot cause an endless loop.
		while (searchIndex >= 0) {
			searchIndex = sb.indexOf(search, searchIndex);
			if (searchIndex >= 0) {
				sb.replace(searchIndex, searchIndex + search.length(), replacement);
				// Skipping the whole replacement is needed when it is longer or shorter than the
				// search text.
				searchIndex += replacement.length();
			}
		}
	}

	@Override
	public void onStart(Segment segment) {
		currentControl = segment;
		// Bit 1 marks an open interchange; onSuccess clears it, and checkOpenSegments fails the
		// translation if it is still set when input ends.
		openControlMask |= 1;
		FormatHandler fmt = xmlWriter.getFormatHandler();
		FormatHandler inputFmt = getFormatHandler();
		if (inputFmt.getFormatType() == 1) {
			DefaultDelimiters edi = (DefaultDelimiters) inputFmt;
			if (fmt.getFormatType() == 2) {
				X12Format x12Fmt = (X12Format) fmt;
				x12Fmt.setDelimiterText(edi.getDelimiterText());
			} else if (fmt.getFormatType() == 6) {
				EdifactFormat ediFmt = (EdifactFormat) fmt;
				ediFmt.setDelimiterText(edi.getDelimiterText());
			}
		} else if (fmt.getFormatType() == 1) {
			DefaultDelimiters edi = (DefaultDelimiters) fmt;
			if (inputFmt.getFormatType() == 2) {
				X12Format x12Fmt = (X12Format) inputFmt;
				edi.setDelimiterText(x12Fmt.getDelimiterText());
			} else if (inputFmt.getFormatType() == 6) {
				EdifactFormat ediFmt = (EdifactFormat) inputFmt;
				edi.setDelimiterText(ediFmt.getDelimiterText());
			}
		}
		// The delimiters found are saved when each interchange starts, so ParsedDelimiters returns
		// the values of the latest interchange.
		parsedDelimiters.copyFrom(lexer.getDelimiters());
		String text = inputFmt.formatHeader(segment);
		reportInterchangeStart(segment.getTag(), text, lexer.getRawText());
		finishSegment(segment);
	}

	@Override
	public void onSuccess(Segment segment) {
		FormatHandler fmt = getFormatHandler();
		// When a functional group is always written, a group opened by onRetry is closed here
		// before the interchange closes, so the XML nests group inside interchange.
		if (alwaysOutputFunctionalGroup && (openControlMask & 2) != 0) {
			openControlMask &= ~2;
			reportGroupEnd(fmt.getGroupEndTag(), "", 0, "");
			xmlWriter.writeGroupTag(false);
		}
		currentControl = segment;
		// The interchange bit is cleared before its end value is formatted, so a missing control
		// number raises an error event but leaves no open interchange behind.
		openControlMask &= ~1;
		String ix12Value = "";
		try {
			ix12Value = fmt.formatEnd(segment);
		} catch (ParseException error) {
			// A missing end control number is reported through raiseError rather than thrown, and
			// translation goes on; the position given is one element past the last element of the
			// segment.
			report(10, "IX End Control Number is missing.", segment.getOccurrence(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1, segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
		}
		reportInterchangeEnd(segment.getTag(), ix12Value, lexer.getRawText());
		endInterchange(segment);
	}

	@Override
	public void onFailure(Segment segment) {
		currentControl = segment;
		openControlMask |= 2;
		String fgValue = getFormatHandler().formatControl(segment);
		reportGroupStart(segment.getTag(), fgValue, lexer.getRawText());
		emitGroupHeader(segment);
	}

	@Override
	public void onCancel(Segment segment) {
		currentControl = segment;
		openControlMask &= ~2;
		FormatHandler fmt = getFormatHandler();
		String nameAsCode = "";
		try {
			nameAsCode = fmt.formatEnd(segment);
		} catch (ParseException error) {
			report(10, "GS End Control Number is missing.", segment.getOccurrence(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1, segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
		}
		reportGroupEnd(segment.getTag(), nameAsCode, getTrailerCount(segment), lexer.getRawText());
		endGroup(segment);
	}

	@Override
	public void onRetry(Segment segment) {
		FormatHandler fmt = getFormatHandler();
		// The group is only opened when none is open yet, so repeated transaction sets share one
		// group until onSuccess closes it.
		if (alwaysOutputFunctionalGroup && (openControlMask & 2) == 0) {
			openControlMask |= 2;
			reportGroupStart(fmt.getGroupStartTag(), "", "");
			xmlWriter.writeGroupTag(true);
		}
		currentControl = segment;
		openControlMask |= 4;
		// For a UNH segment the message type is taken from the fourth node of the second element;
		// the writer's type is reset to empty first so a short UNH does not inherit the type of
		// the message before it.
		if ("UNH".equals(segment.getTag())) {
			xmlWriter.setControllingAgency("");
			if (segment.getElementCount() >= 2) {
				DataElement ele = segment.getElement(1);
				if (ele.getNodeCount() >= 4) {
					SchemaNode n = ele.getNode(3);
					String messageType = n.getRawValue();
					xmlWriter.setControllingAgency(messageType);
				}
			}
		}
		String name = fmt.formatStart(segment);
		String value = fmt.formatValue(segment);
		reportTransactionStart(segment.getTag(), name, value, lexer.getRawText());
		writeSegment(segment);
	}

	@Override
	public void onComplete(Segment segment) {
		currentControl = segment;
		openControlMask &= ~4;
		FormatHandler fmt = getFormatHandler();
		String nameAsCode = "";
		try {
			nameAsCode = fmt.formatEnd(segment);
		} catch (ParseException error) {
			report(10, "TX End Control Number is missing.", segment.getOccurrence(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1, segment.startOf(segment.getElementCount() + 1), segment.endOf(segment.getElementCount() + 1));
		}
		reportTransactionEnd(segment.getTag(), nameAsCode, getTrailerCount(segment), lexer.getRawText());
		endTransaction(segment);
	}

	@Override
	public void onMessage(String text) {
		reportLoopStart(text);
		writeRaw(text);
		// Path names pushed here are what qualifyName joins with "/" in front of later segment
		// names.
		elementPath.add(text);
	}

	@Override
	public void onClose() {
		reportLoopEnd();
		flushWriter();
		// Each onClose pops the name that the matching onMessage pushed; an onClose with no
		// matching push would make this index -1 and throw.
		elementPath.removeElementAt(elementPath.size() - 1);
	}

	@Override
	public void onHeader(Segment segment) {
		currentControl = segment;
		reportSegment(segment.getTag(), segment.getName(), segment.getCodeValue(), lexer.getRawText());
		emitControlSegment(segment);
	}

	@Override
	public void onWarning(String text) {
	}

	@Override
	public void onProgress(Segment segment) {
	}

	@Override
	public void onEvent(FormatHandler fmt, String message) {
		// If no schema matches, listeners are told through reportSchemaNotFound and the lookup runs once
		// more, which gives a listener the chance to load a schema. The result, which may still be
		// null, is handed to the lexer.
		TransactionSet transaction = findLoop(message);
		if (transaction == null) {
			reportSchemaNotFound(message, getStrategyName());
			transaction = findLoop(message);
		}
		lexer.setSchema(transaction);
	}

	@Override
	public void onData(byte[] buffer) {
		// When no output stream is set, bytes are decoded with the writer's encoding and kept in
		// memory for getOutputData.
		if (outputStream != null) {
			try {
				outputStream.write(buffer);
			} catch (Exception caught) {
				throw new ParseException(1000, "Failed to write output data to output stream.");
			}
		} else {
			outputBuffer.append(StringUtil.decode(buffer, xmlWriter.getEncoding()));
		}
	}

	@Override
	public void onError(int errorCode, String description) {
		if (listener != null) listener.onError(errorCode, description);
	}

	public void reportSchemaNotFound(String transactionCode, String standardVersion) {
		if (listener != null) listener.onSchemaNotFound(transactionCode, standardVersion);
	}

	@Override
	public void onValidationWarning(int category, String message, int occurrence, String tag, String code, String severity, String detail, int position, int start, int end) {
		if (listener != null) listener.onValidationWarning(category, message, occurrence, tag, code, severity, detail, position);
	}

	@Override
	public void onRecord(int number, String name, int type, String value, String text, String extra, int flags) {
		if (listener != null) listener.onValidationWarning(number, name, type, value, "000", text, extra, flags);
	}

	public void reportInterchangeStart(String tag, String controlNumber, String rawText) {
		if (listener != null) listener.onInterchangeStart(tag, controlNumber, rawText);
	}

	public void reportGroupStart(String tag, String controlNumber, String rawText) {
		if (listener != null) listener.onGroupStart(tag, controlNumber, rawText);
	}

	public void reportTransactionStart(String tag, String messageName, String controlNumber, String rawText) {
		if (listener != null) listener.onTransactionStart(tag, messageName, controlNumber, rawText);
	}

	public void reportLoopStart(String text) {
		if (listener != null) listener.onLoopStart(text);
	}

	public void reportLoopEnd() {
		if (listener != null) listener.onLoopEnd();
	}

	public void reportTransactionEnd(String tag, String controlNumber, int count, String rawText) {
		if (listener != null) listener.onTransactionEnd(tag, controlNumber, count, rawText);
	}

	public void reportGroupEnd(String tag, String controlNumber, int count, String rawText) {
		if (listener != null) listener.onGroupEnd(tag, controlNumber, count, rawText);
	}

	public void reportInterchangeEnd(String tag, String controlNumber, String rawText) {
		if (listener != null) listener.onInterchangeEnd(tag, controlNumber, rawText);
	}

	public void reportSegment(String tag, String name, String codeValue, String rawText) {
		if (listener != null) listener.onSegment(tag, name, codeValue, rawText);
	}
}
