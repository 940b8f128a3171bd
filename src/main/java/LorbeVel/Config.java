package LorbeVel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The EDI schema files of a component and the transaction sets read from them. A schema is an XML
 * Schema (XSD) whose root element is named STANDARD_VERSION_MESSAGE (as X12_00401_850): its
 * children are segments and loops (elements whose name has "Loop"), a segment's children its data
 * elements, with lengths, codes and types from their simple types, and a data element with
 * children a composite.
 */
class Config {
	private static final String XS = "http://www.w3.org/2001/XMLSchema";

	private final Vector<TransactionSet> schemas = new Vector<TransactionSet>();

	// declarations of the schema being read, by name
	private final Map<String, Element> elements = new HashMap<String, Element>();
	private final Map<String, Element> complexTypes = new HashMap<String, Element>();
	private final Map<String, Element> simpleTypes = new HashMap<String, Element>();

	public Config() {
	}

	/** Reads the transaction set of a schema file. */
	public void addSchema(String path) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new File(path));
			schemas.add(read(doc.getDocumentElement()));
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException(e, 1005, "Could not read the schema file '" + path + "': " + ParseException.describe(e));
		}
	}

	public Vector<TransactionSet> getSchemas() {
		return schemas;
	}

	public Vector<TransactionSet> getSchemaList() {
		return getSchemas();
	}

	/**
	 * The transaction set for a message name, of the format's version where one with that version
	 * was read, else the last one read with that name; null when none was read.
	 */
	public TransactionSet findTransactionSet(FormatHandler format, String identifier) {
		TransactionSet found = null;
		String version = format == null ? "" : format.getVersion();
		for (int i = 0; i < schemas.size(); i++) {
			TransactionSet t = schemas.get(i);
			if (!Strings.equalsIgnoreCase(t.getTransactionSetCode(), identifier))
				continue;
			if (!Strings.isEmpty(version) && t.getVersionCode().endsWith(version))
				return t;
			found = t;
		}
		return found;
	}

	// ------------------------------------------------------------------
	// Reading a schema

	private TransactionSet read(Element schema) {
		elements.clear();
		complexTypes.clear();
		simpleTypes.clear();
		Element root = null;
		for (Element e : children(schema)) {
			String name = e.getAttribute("name");
			if (is(e, "element")) {
				elements.put(name, e);
				if (root == null)
					root = e;
			} else if (is(e, "complexType")) {
				complexTypes.put(name, e);
			} else if (is(e, "simpleType")) {
				simpleTypes.put(name, e);
			}
		}
		if (root == null)
			throw new ParseException(1005, "The schema declares no root element.");
		String[] parts = root.getAttribute("name").split("_");
		String code = parts[parts.length - 1];
		TransactionSet set = new TransactionSet(parts.length > 2 ? parts[0] : "", parts.length > 2 ? parts[1] : "", code);
		set.setName(root.getAttribute("name"));
		addNodes(set, root);
		return set;
	}

	/** Adds the segments and loops declared inside an element to a schema node. */
	private void addNodes(ElementTableImpl parent, Element declaration) {
		for (Element child : members(declaration)) {
			String name = child.getAttribute("name");
			if (name.indexOf("Loop") >= 0) {
				NestedNameNode loop = new NestedNameNode(name);
				occurs(loop, child);
				addNodes(loop, child);
				parent.addChild(loop);
			} else {
				DataSection segment = new DataSection();
				segment.setName(name);
				segment.setTag(name);
				segment.setText(name);
				occurs(segment, child);
				addElements(segment, child);
				parent.addChild(segment);
			}
		}
	}

	private void addElements(DataSection segment, Element declaration) {
		for (Element child : members(declaration)) {
			String name = child.getAttribute("name");
			boolean optional = "0".equals(child.getAttribute("minOccurs"));
			List<Element> components = members(child);
			if (!components.isEmpty()) {
				segment.addFlaggedNamed(name, optional, documentation(child));
				ExprList composite = segment.getRecord(segment.getEntryCount() - 1);
				for (Element c : components) {
					Element type = restriction(c);
					composite.addNamedItem(dataType(c, type), facet(type, "minLength", 0), facet(type, "maxLength", 0),
							"0".equals(c.getAttribute("minOccurs")), c.getAttribute("name"));
					codes((ElementDefinition) composite.getChild(composite.childCount() - 1), type);
				}
			} else {
				Element type = restriction(child);
				segment.addSizedFlaggedNamed(name, dataType(child, type), facet(type, "minLength", 0), facet(type, "maxLength", 0),
						optional, documentation(child));
				codes((ElementDefinition) segment.getEntry(segment.getEntryCount() - 1), type);
			}
		}
	}

	// ------------------------------------------------------------------
	// XSD helpers

	private static boolean is(Node n, String localName) {
		return n instanceof Element && XS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName());
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static String localName(String qname) {
		int colon = qname.indexOf(':');
		return colon < 0 ? qname : qname.substring(colon + 1);
	}

	/** The element declarations inside an element: its sequence, choice or all, through references and named types. */
	private List<Element> members(Element declaration) {
		List<Element> out = new ArrayList<Element>();
		if (declaration.hasAttribute("ref")) {
			Element target = elements.get(localName(declaration.getAttribute("ref")));
			return target == null ? out : members(target);
		}
		Element complex = null;
		for (Element c : children(declaration))
			if (is(c, "complexType"))
				complex = c;
		if (complex == null && declaration.hasAttribute("type"))
			complex = complexTypes.get(localName(declaration.getAttribute("type")));
		if (complex != null)
			collect(complex, out);
		return out;
	}

	private void collect(Element group, List<Element> out) {
		for (Element c : children(group)) {
			if (is(c, "element")) {
				if (c.hasAttribute("ref")) {
					Element target = elements.get(localName(c.getAttribute("ref")));
					if (target != null) {
						Element copy = (Element) target.cloneNode(true);
						if (c.hasAttribute("minOccurs"))
							copy.setAttribute("minOccurs", c.getAttribute("minOccurs"));
						if (c.hasAttribute("maxOccurs"))
							copy.setAttribute("maxOccurs", c.getAttribute("maxOccurs"));
						out.add(copy);
					}
				} else {
					out.add(c);
				}
			} else if (is(c, "sequence") || is(c, "choice") || is(c, "all") || is(c, "complexContent")
					|| is(c, "extension")) {
				collect(c, out);
			}
		}
	}

	private static void occurs(ElementTableImpl node, Element declaration) {
		String min = declaration.getAttribute("minOccurs");
		String max = declaration.getAttribute("maxOccurs");
		int maxOccurs = "unbounded".equals(max) ? 0 : (max.length() == 0 ? 1 : Strings.toInt(max));
		node.setOccurs(min.length() == 0 ? 1 : Strings.toInt(min), maxOccurs);
	}

	/** The restriction of an element's simple type (inline or named), or null. */
	private Element restriction(Element declaration) {
		Element simple = null;
		for (Element c : children(declaration))
			if (is(c, "simpleType"))
				simple = c;
		if (simple == null && declaration.hasAttribute("type"))
			simple = simpleTypes.get(localName(declaration.getAttribute("type")));
		if (simple == null)
			return null;
		for (Element c : children(simple))
			if (is(c, "restriction"))
				return c;
		return null;
	}

	private static int facet(Element restriction, String facet, int otherwise) {
		if (restriction == null)
			return otherwise;
		for (Element c : children(restriction)) {
			if (is(c, facet) || is(c, "length"))
				return Strings.toInt(c.getAttribute("value"));
		}
		return otherwise;
	}

	/** 1 code (enumerated), 4 numeric, 5 date, 6 time, 3 text. */
	private static int dataType(Element declaration, Element restriction) {
		String base = restriction == null ? localName(declaration.getAttribute("type")) : localName(restriction.getAttribute("base"));
		if (restriction != null) {
			for (Element c : children(restriction))
				if (is(c, "enumeration"))
					return 1;
		}
		if (base.equals("decimal") || base.equals("integer") || base.equals("int") || base.equals("long"))
			return 4;
		if (base.equals("date"))
			return 5;
		if (base.equals("time"))
			return 6;
		return 3;
	}

	private static void codes(ElementDefinition element, Element restriction) {
		if (restriction == null)
			return;
		Set<String> codes = new HashSet<String>();
		for (Element c : children(restriction))
			if (is(c, "enumeration"))
				codes.add(c.getAttribute("value"));
		if (!codes.isEmpty())
			element.setCodes(codes);
	}

	private static String documentation(Element declaration) {
		for (Element a : children(declaration))
			if (is(a, "annotation"))
				for (Element d : children(a))
					if (is(d, "documentation"))
						return d.getTextContent().trim();
		return "";
	}
}
