package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A set directive represents the set tag. This directive sets a value for an
 * attribute of an item or copies an item.
 *
 *
 */
public class XmlCopyDirective implements ThrowingConsumer {
    static final ElementKey SET_TAGS = new ElementKey("set", "rsb:set", "api:set", "arc:set");
    private String name = null;
    private FormatParser attrExpr;
    private FormatParser copyFromExpr;
    private FormatParser itemExpr;
    private FormatParser nsExpr;
    protected Element element;
    protected String valueText;

    /**
     * Creates an instance of a set directive from information in the config
     * element.
     *
     * @param config
     *             The Element to read.
     *
     * @throws ElementException
     */

    public XmlCopyDirective(Element config) throws ElementException {
        element = config;
        name = SET_TAGS.resolve(config);

        String item = null;
        String attr = null;
        String value = null;
        String ns = null;
        String copyfrom = null;
        int i = 0;
        // Only item, attr, value, ns and copyfrom are accepted; any other attribute name fails
        // construction with an ElementException.
        for (Enumeration enumeration = element.attributes.elements(); enumeration.hasMoreElements(); i++) {

            XmlAttribute xmlattr = (XmlAttribute) enumeration.nextElement();
            String attrName = xmlattr.getName();
            String attrValue = xmlattr.getValue();
            if (attrName.equals("item")) {
                item = attrValue;
            } else if (attrName.equals("attr")) {
                attr = attrValue;
            } else if (attrName.equals("value")) {
                value = attrValue;
            } else if (attrName.equals("ns")) {
                ns = attrValue;
            } else if (attrName.equals("copyfrom")) {
                copyfrom = attrValue;
            } else {
                throw new ElementException(getName(), "Unknown attribute \"" + attrName + "\".", element);
            }
        }

        configure(item, attr, value, ns, copyfrom);
    }

    /**
     * This constructor leaves element null, so errors carry no config element and evaluateValue
     * can only use a value given here.
     */
    public XmlCopyDirective(String name, String item, String attr, String value, String nsexpr, String copyfrom) throws ElementException {
        this.name = name;
        configure(item, attr, value, nsexpr, copyfrom);
    }

    private void configure(String item, String attr, String value, String ns, String copyFrom) throws ElementException {

        if (item != null) {
            itemExpr = new FormatParser(item, element);
        }
        if (attr != null) {
            attrExpr = new FormatParser(attr, element);
        }
        if (value != null) {
            valueText = value;
        }
        if (ns != null) {
            nsExpr = new FormatParser(ns, element);
        }
        if (copyFrom != null) {
            copyFromExpr = new FormatParser(copyFrom, element);
        }

        // At least one target is required: either an item expression or an attribute expression.
        if (attrExpr == null && itemExpr == null) {
            throw new ElementException(getName(), "The 'attr' or the 'item' parameter  must be specified.", element);
        }

        // copyfrom merges a whole item, so it is rejected together with attr, which sets a single
        // attribute.
        if (copyFromExpr != null && attrExpr != null) {
            throw new ElementException(getName(), "You cannot copy an item into an attribute.", element);
        }
    }

    /**
     * Executes the current config element in the parameter context.
     *
     * @param context
     *             The CallContext2 for the method call.
     *
     * @throws ODataException
     */

    @Override
    public void accept(CallContext2 context) throws ODataException {
        // The location is set before enter so that errors raised during the call report this
        // element's position.
        if (element != null) {
            context.setLocation(element.location);
        }
        context.enter(this);

        try {
            applyTo(this, context);
        } catch (ODataException exception) {
            context.onError(this, exception);
            throw exception;
        } finally {
            // leave runs on success and failure alike, keeping context enter and leave calls
            // paired.
            context.leave(this);
        }
    }

    public static void applyTo(XmlCopyDirective directive, CallContext2 context) throws ODataException {
        AttributeItem element;
        if (directive.itemExpr != null) {
            element = context.getItem(directive.itemExpr.evaluate(context));
        } else {
            element = context.getCurrentItem();
        }

        String attr = null;
        if (directive.attrExpr != null) {
            attr = directive.attrExpr.evaluate(context);
        }
        if (attr != null) {
            String value = directive.evaluateValue(context);
            int p;
            // An attr such as "row.name" names its own item, so it cannot be combined with the
            // item parameter; "row.name" sets attribute "name" on item "row".
            if ((p = attr.indexOf('.')) != -1 && directive.itemExpr != null) {
                throw new ElementException(directive.getName(), "You can either specify an item name using the item parameter or as part of the attr not both. Item parameter specified is " + directive.itemExpr.evaluate(context) + " and attr parameter specified is " + attr + ".", directive.element);
            }
            // Only the first dot splits: "a.b.c" sets attribute "b.c" on item "a".
            if (p != -1) {
                context.getItem(attr.substring(0, p)).addAttribute(attr.substring(p + 1), value);
            } else {
                element.addAttribute(attr, value);
            }
        }

        if (directive.nsExpr != null) {
            XmlNamespaceDeclaration ns = new XmlNamespaceDeclaration(directive.nsExpr.evaluate(context));
            if (ns != null) {
                element.putExtraAttribute(ns.prefix, ns.uri);
            } else {
                throw new ElementException(directive.getName(), "Invalid namespace: " + directive.nsExpr.evaluate(context), directive.element);
            }
        }

        // Merging runs after attr and ns are applied, so copied attributes come last on the target
        // element.
        if (directive.copyFromExpr != null) {
            AttributeItem e = context.findItem(directive.copyFromExpr.evaluate(context));
            if (e == null) {
                throw new ElementException(directive.getName(), "The item " + directive.copyFromExpr.evaluate(context) + " does not exist.", directive.element);
            }
            element.mergeFrom(e, true);
        }
    }

    /**
     * <p/>
     * This method evaluates the value of <tt>set</tt> directive.
     * 
     * 
     * @param context
     *            represents the current calling context.
     * @return a string representing the value of <tt>set</tt> directive
     * 
     * @throws ODataException
     * 
     */
    protected String evaluateValue(CallContext2 context) throws ODataException {
        // If neither a value nor an element is present, the result is an empty string.
        String value = "";
        OutputStream outputstream = null;
        // With no value attribute, the value is whatever the child directives write to the output
        // while it is redirected.
        if (valueText == null && element != null) {
            try {
                ByteArrayOutputStream bytearrayoutputstream = null;
                bytearrayoutputstream = new ByteArrayOutputStream();
                // The old output stream is saved so the finally block can restore it even if a
                // child throws.
                outputstream = context.getOutput();
                context.setOutput(bytearrayoutputstream);
                // the child elements write the value into the captured stream
                Enumeration enumeration = element.getChildren().elements();
                while (enumeration.hasMoreElements()) {
                    ThrowingConsumer child = (ThrowingConsumer) ((Element) enumeration.nextElement()).node;
                    if (child != null) {
                        child.accept(context);
                    }
                }
                value = StringUtils.bytesToText(bytearrayoutputstream.toByteArray());
            } finally {
                context.setOutput(outputstream);
            }
        } else if (valueText != null) {
            // A literal value is parsed as a format expression each time it runs, so it may
            // reference context values.
            value = new FormatParser(valueText, element).evaluate(context);
        }
        return value;
    }

    /**
     * Returns the name of this data directive.
     *
     * @return A String value of the current data directive.
     */
    public String getName() {
        return name;
    }

}
