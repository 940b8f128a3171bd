package LorbeVel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Stack;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A script file (a schema file, .rsd or .rsb) loaded for running. load() reads its XML into a
 * tree of elements and makes the directive of each element from its tag, with or without the
 * rsb:, api: or arc: prefix; a directive is told of each child element read under it. send and
 * execute run the script's top element in a call context.
 */
class BatchCall implements RequestSender {

	/** The directive class of each tag (without prefix). */
	private static final HashMap<String, String> DIRECTIVES = new HashMap<String, String>();

	static {
		String[][] tags = {
			{ "script", "ScriptBlock" }, { "info", "InfoElement" }, { "call", "CallElement" },
			{ "enum", "EnumElement" }, { "first", "FirstElement" }, { "last", "LastFunctionTag" },
			{ "if", "IfStatement" }, { "break", "BreakStatement" }, { "continue", "ContinueStatement" },
			{ "select", "SelectElement" }, { "switch", "SelectElement" }, { "case", "CaseElement" },
			{ "default", "TreeNode" }, { "set", "XmlCopyDirective" }, { "setc", "SetElement" },
			{ "setm", "SetElement2" }, { "unset", "DeleteNode" }, { "include", "IncludeNode" },
			{ "includec", "IncludeNode$IncludeContent" }, { "validate", "RequiredSettingValidator" },
			{ "catch", "CatchElement" }, { "finally", "FinallyElement" }, { "match", "NameMatchRule" },
			{ "exist", "ExistsConstraint" }, { "exists", "ExistsConstraint" }, { "notnull", "ExistsConstraint" },
			{ "notexist", "ActionElement" }, { "notexists", "ActionElement" }, { "null", "ActionElement" },
			{ "equals", "EqualsTag" }, { "cache", "ResultCache" }, { "push", "PushElement" }, { "else", "FallbackRule" },
		};
		for (String[] t : tags)
			DIRECTIVES.put(t[0], "LorbeVel." + t[1]);
	}

	/** Tags whose directive reads the element's children when it is made, so it is made at the element's end. */
	private static final String MADE_AT_END = "info";

	/** The top element of the script, once loaded. */
	Element element = null;

	private final String path;

	/** The text of the script when it is not read from path (a profile's entry), else null. */
	String text = null;

	/** The script at path, included by the client named parentClientName (not needed to load it). */
	BatchCall(String path, String parentClientName) {
		this.path = path;
	}

	private static String localName(String tag) {
		int colon = tag.indexOf(':');
		return (colon < 0 ? tag : tag.substring(colon + 1)).toLowerCase();
	}

	/** Makes the directive of the element from its tag; none for a tag that is not a directive. */
	private static void makeDirective(Element e) throws ElementException {
		String className = DIRECTIVES.get(localName(e.getTagName()));
		if (className == null)
			return;
		try {
			e.node = Class.forName(className).getConstructor(Element.class).newInstance(e);
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getTargetException();
			if (t instanceof ElementException)
				throw (ElementException) t;
			throw new ElementException(e.getTagName(), CodedException.messageOf(t), e);
		} catch (ReflectiveOperationException roe) {
			throw new ElementException(e.getTagName(), "The element " + e.getTagName() + " can not be used: " + roe.getMessage(), e);
		}
	}

	/** Reads the script file, or the built-in script of its file name (SchemaType), into its element tree. */
	public void load() throws ODataException {
		File file = new File(path);
		Element.Source source = new Element.Source(path, file.getAbsoluteFile().getParent(), 0);
		String builtIn = text != null ? text : file.isFile() ? null : SchemaType.getDefault().getScript(file.getName());
		try (InputStream in = builtIn != null ? new java.io.ByteArrayInputStream(builtIn.getBytes("UTF-8")) : new FileInputStream(file)) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			SAXParser parser = factory.newSAXParser();
			Handler handler = new Handler(source);
			parser.parse(in, handler);
			element = handler.root;
		} catch (SAXException e) {
			Exception cause = e.getException();
			if (cause instanceof ODataException)
				throw (ODataException) cause;
			String where = e instanceof SAXParseException ? " (line " + ((SAXParseException) e).getLineNumber() + ")" : "";
			throw new ODataException("rsb:parse", "The script " + path + " could not be read" + where + ": " + e.getMessage(), e);
		} catch (Exception e) {
			throw new ODataException("rsb:parse", "The script " + path + " could not be read: " + CodedException.messageOf(e), e);
		}
	}

	/** Builds the element tree while the XML is read. */
	private static class Handler extends DefaultHandler {
		private final Element.Source source;
		private final Stack<Element> open = new Stack<Element>();
		private final Stack<StringBuilder> texts = new Stack<StringBuilder>();
		private Locator locator = null;
		Element root = null;

		Handler(Element.Source source) {
			this.source = source;
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			Element e = new Element(qName, source, locator == null ? 0 : locator.getLineNumber());
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getQName(i);
				int colon = name.indexOf(':');
				if (name.equals("xmlns") || name.startsWith("xmlns:"))
					continue;
				e.attributes.addElement(new XmlAttribute(name, "", colon < 0 ? "" : name.substring(0, colon), atts.getValue(i)));
			}
			if (open.isEmpty())
				root = e;
			else
				open.peek().addChild(e);
			open.push(e);
			texts.push(new StringBuilder());
			if (!MADE_AT_END.equals(localName(qName))) {
				try {
					makeDirective(e);
				} catch (ElementException ex) {
					throw new SAXException(ex);
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (!texts.isEmpty())
				texts.peek().append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			Element e = open.pop();
			e.text = texts.pop().toString();
			try {
				if (MADE_AT_END.equals(localName(qName)))
					makeDirective(e);
				Element parent = e.getParent();
				if (parent != null && parent.node instanceof XmlNode)
					((XmlNode) parent.node).addChild(e);
			} catch (ElementException ex) {
				throw new SAXException(ex);
			}
		}
	}

	/** The top script section of the file. */
	@Override
	public ScriptBlock getRequest() {
		return element != null && element.node instanceof ScriptBlock ? (ScriptBlock) element.node : null;
	}

	/** Runs the script in the context. */
	public void execute(CallContext2 context) throws ODataException {
		if (element == null)
			load();
		if (!(element.node instanceof ThrowingConsumer))
			throw new ODataException("rsb:script", "The file " + path + " is not a script.");
		((ThrowingConsumer) element.node).accept(context);
	}

	@Override
	public void send(CallContext2 context) throws ODataException {
		execute(context);
	}
}
