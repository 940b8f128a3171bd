package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The element cache of XmlElementCacheStream: a tree of row entries. The top entry (and the "/"
 * entry of auto detection) holds rows as children; a row entry holds the elements read inside its
 * row element as CachedNodes, together with the kind of each element path in the row: 0 a value
 * (met once, no child elements), 1 an element with child elements met once, 2 a path met more than
 * once.
 */
class CachedElement
{
    private final boolean top;
    private final CachedElement parent;
    private final String path;
    private final CachedNode rootNode;
    private final Vector<CachedElement> children = new Vector<CachedElement>();
    private final ArrayList<CachedNode> nodes = new ArrayList<CachedNode>();
    private final Hashtable<String, Integer> nodeTypes = new Hashtable<String, Integer>();
    /** The elements of the row that have started and not yet ended, innermost last. */
    private final ArrayList<CachedNode> open = new ArrayList<CachedNode>();
    private CachedNode lastNode = null;
    private boolean closed = false;

    public CachedElement(boolean top)
    {
        this(top, null, "", "");
    }

    private CachedElement(boolean top, CachedElement parent, String path, String name)
    {
        this.top = top;
        this.parent = parent;
        this.path = path;
        this.rootNode = new CachedNode(path, name);
    }

    /** A new entry under this one (a row at path, or the "/" entry of auto detection). */
    public CachedElement addChild(String path, String name)
    {
        CachedElement child = new CachedElement(false, this, path, name);
        this.children.add(child);
        return child;
    }

    public CachedElement getParent()
    {
        return this.parent;
    }

    public boolean isTop()
    {
        return this.top;
    }

    public boolean hasChildren()
    {
        return !this.children.isEmpty();
    }

    public Vector getChildren()
    {
        return this.children;
    }

    /** The path of the row element. */
    public String getPath()
    {
        return this.path;
    }

    /** The row element itself (its attributes). */
    public CachedNode getRootNode()
    {
        return this.rootNode;
    }

    /** Kind of each element path in the row: 0 value, 1 element with children, 2 repeated. */
    public Hashtable getNodeTypes()
    {
        return this.nodeTypes;
    }

    /** The number of elements read directly inside the row element. */
    public int getNodeCount()
    {
        return this.nodes.size();
    }

    public CachedNode getNode(int index)
    {
        return this.nodes.get(index);
    }

    /** An element of the row starts at path: it is put under the innermost open element whose path holds it. */
    public void addNode(String path, String name)
    {
        CachedNode node = new CachedNode(path, name);
        while (!this.open.isEmpty() && !path.startsWith(this.open.get(this.open.size() - 1).getPath() + "/"))
        {
            this.open.remove(this.open.size() - 1);
        }
        if (this.open.isEmpty())
        {
            this.nodes.add(node);
        }
        else
        {
            CachedNode outer = this.open.get(this.open.size() - 1);
            outer.addChild(node);
            Integer kind = this.nodeTypes.get(outer.getPath());
            if (kind != null && kind.intValue() == 0)
            {
                this.nodeTypes.put(outer.getPath(), Integer.valueOf(1));
            }
        }
        this.nodeTypes.put(path, Integer.valueOf(this.nodeTypes.containsKey(path) ? 2 : 0));
        this.open.add(node);
        this.lastNode = node;
    }

    /** An attribute of the element that started last, or of the row element before any. */
    public void addAttribute(String name, String value)
    {
        (this.lastNode == null ? this.rootNode : this.lastNode).addAttribute(name, value);
    }

    /** The element at path ends with the given text. */
    public void setValue(String path, String value)
    {
        for (int i = this.open.size() - 1; i >= 0; i--)
        {
            CachedNode node = this.open.get(i);
            if (node.getPath().equals(path))
            {
                node.setValue(value);
                while (this.open.size() > i)
                {
                    this.open.remove(this.open.size() - 1);
                }
                return;
            }
        }
    }

    /** Drops the cached rows and the elements read outside them. */
    public void clear()
    {
        this.children.clear();
        this.nodes.clear();
        this.nodeTypes.clear();
        this.open.clear();
        this.lastNode = null;
    }

    /** Ends the cache: nothing is kept. */
    public void close()
    {
        if (this.closed)
        {
            return;
        }
        this.closed = true;
        this.children.clear();
        this.nodes.clear();
        this.open.clear();
        this.lastNode = null;
    }
}
