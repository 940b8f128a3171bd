package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An element cached inside a row (CachedElement): its path, local name, attributes, text and
 * child elements.
 */
class CachedNode
{
    private final String path;
    private final String name;
    private final Vector<String> values = new Vector<String>();
    private final Vector<String> attributeNames = new Vector<String>();
    private final Vector<String> attributeValues = new Vector<String>();
    private final List<CachedNode> children = new ArrayList<CachedNode>();

    CachedNode(String path, String name)
    {
        this.path = path;
        this.name = name;
    }

    public String getPath()
    {
        return this.path;
    }

    public String getName()
    {
        return this.name;
    }

    /** The text of the element; with child elements, the text of the element and its descendants in document order. */
    public String getText()
    {
        if (this.children.isEmpty())
        {
            return this.values.isEmpty() ? null : this.values.get(0);
        }
        StringBuilder text = new StringBuilder();
        appendText(text);
        return text.toString();
    }

    private void appendText(StringBuilder text)
    {
        for (CachedNode child : this.children)
        {
            child.appendText(text);
        }
        if (!this.values.isEmpty() && this.values.get(0) != null)
        {
            text.append(this.values.get(0));
        }
    }

    /** The value set on the element (its own text), as a one-item list; empty while unset. */
    public Vector getValues()
    {
        return this.values;
    }

    void setValue(String value)
    {
        this.values.clear();
        this.values.add(value);
    }

    public boolean hasChildren()
    {
        return !this.children.isEmpty();
    }

    public List<CachedNode> getChildren()
    {
        return this.children;
    }

    void addChild(CachedNode child)
    {
        this.children.add(child);
    }

    public boolean hasAttributes()
    {
        return !this.attributeNames.isEmpty();
    }

    public Vector getAttributeNames()
    {
        return this.attributeNames;
    }

    public Vector getAttributeValues()
    {
        return this.attributeValues;
    }

    void addAttribute(String name, String value)
    {
        this.attributeNames.add(name);
        this.attributeValues.add(value);
    }
}
