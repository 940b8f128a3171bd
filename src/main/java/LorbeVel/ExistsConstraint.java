package LorbeVel;

import java.util.Enumeration;

/**
 * This class can be used for testing for existence of certain attributes.
 */
class ExistsConstraint extends IfStatement
{
    static final ElementKey OPERATORS = new ElementKey(
            "exist", "rsb:exist", "api:exist", "arc:exist", "exists", "notnull");

    private String operatorName = null;

    /**
     * Construct an object from the specified XML element.
     *
     * @param element the description.
     *
     * @throws ElementException if the element is not valid.
     */
    public ExistsConstraint(Element element) throws ElementException
    {
        this.element = element;
        this.operatorName = OPERATORS.resolveName(this.element);
        this.elseStatement = null;

        // Extract the attributes from the element definition.
        for (Enumeration e = this.element.attributes.elements(); e.hasMoreElements();)

        {
            XmlAttribute attr = (XmlAttribute)e.nextElement();
            String lAttrName = attr.getName();
            String lAttrValue = attr.getValue();

            // Attribute names are matched case-insensitively. Any other attribute fails
            // construction.
            if (lAttrName.equalsIgnoreCase("attr"))
                attrRef = new FormatParser(lAttrValue, this.element);
            else if (lAttrName.equalsIgnoreCase("action"))
                action = lAttrValue;
            else if (lAttrName.equalsIgnoreCase("item"))
                itemRef = new FormatParser(lAttrValue, this.element);
            else
                throw new ElementException(operatorName, "Unknown attribute " + lAttrName + ".", this.element);
        }

        // Set the operator to "notnull".
        operator = "notnull";

        // Either "item" or "attr" is enough, although the message names only "attr".
        if (attrRef == null && itemRef == null)
            throw new ElementException(operatorName, "Attribute 'attr' must be specified for " + operatorName + ".",
                                       this.element);
    }

    /**
     * Returns the name of this node.
     *
     * @return the name.
     */
    @Override
    public String getName()
    {
        return this.operatorName;
    }
}
