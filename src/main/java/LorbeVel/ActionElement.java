package LorbeVel;

import java.util.Enumeration;

/**
 * Handles the notexist conditional element.
 */
class ActionElement extends IfStatement {
    static final ElementKey NOT_EXIST_KEY = new ElementKey("notexist", "rsb:notexist", "api:notexist", "arc:notexist", "notexists", "null");
    private String elementName = null;

    /**
     * Accepts only the attr, action and item attributes, each compared ignoring case; any other
     * attribute fails at construction.
     */
    public ActionElement(Element element) throws ElementException {
        this.element = element;
        elementName = NOT_EXIST_KEY.resolveName(element);
        this.elseStatement = (null);
        XmlAttribute attr;
        String key;
        String val;
        Enumeration it = this.element.attributes.elements();
        while (it.hasMoreElements()) {
            attr = (XmlAttribute)it.nextElement();
            key = attr.getName();
            val = attr.getValue();
            if (key.equalsIgnoreCase("attr")) {
                attrRef = new FormatParser(val, this.element);
            } else if (key.equalsIgnoreCase("action")) {
                action = val;
            } 
            else if(key.equalsIgnoreCase("item"))
            {
            	itemRef = new FormatParser(val, this.element);
            }
            else {
                throw new ElementException(elementName, 
                        "Unknown attribute " + key + ".", this.element);
            }
        }
        // The operator is fixed to "null", so this element tests for a missing value rather than
        // comparing.
        this.operator = "null";
        // At least one of attr or item is required, although the message names only attr.
        if (attrRef == null && itemRef == null) {
            throw new ElementException(elementName, 
                    "Attribute 'attr' must be specified for " + elementName + ".", this.element);
        }
    }
    
    @Override
    public String getName() {
        return elementName;
    }
}
