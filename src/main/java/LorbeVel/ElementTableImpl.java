package LorbeVel;

import java.util.Vector;

/**
 * A node of an EDI schema tree: a segment definition (node type 1), a loop (2) or a wrapper
 * around one of those (3). A node has a name, the tag it is written with, how often it may
 * occur, whether the standard leaves it unused, and its child nodes in order.
 */
public class ElementTableImpl
{
	private String name = "";
	private String tag = "";
	private int kind;
	private int minOccurs;
	private int maxOccurs = 1;
	private boolean notUsed;
	private ElementTableImpl codeTable;
	private final Vector<ElementTableImpl> children = new Vector<ElementTableImpl>();

	public ElementTableImpl()
	{
	}

	public ElementTableImpl(int kind, String name)
	{
		this.kind = kind;
		setName(name);
	}

	public String getName()
	{
		return getDefaultName();
	}

	/** The name the node was given, whatever a subclass shows instead. */
	public String getDefaultName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name == null ? "" : name;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag == null ? "" : tag;
	}

	/** The tag, or the name where the node has no tag. */
	public String getDisplayText()
	{
		return tag.length() > 0 ? tag : getName();
	}

	/** The text the node stands for: for a code table, its code. */
	public String getText()
	{
		return getDisplayText();
	}

	public int getNodeType()
	{
		return kind;
	}

	public int getType()
	{
		return getNodeType();
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}

	public int getMinOccurs()
	{
		return minOccurs;
	}

	public int getMaxOccurs()
	{
		return maxOccurs;
	}

	public void setOccurs(int minOccurs, int maxOccurs)
	{
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
	}

	public boolean isNotUsed()
	{
		return notUsed;
	}

	public void setNotUsed(boolean notUsed)
	{
		this.notUsed = notUsed;
	}

	/** The code table that qualifies this node, or null. */
	public ElementTableImpl getCodeTable()
	{
		return codeTable;
	}

	public void setCodeTable(ElementTableImpl codeTable)
	{
		this.codeTable = codeTable;
	}

	public int getChildCount()
	{
		return children.size();
	}

	/** The child at index, or null where there is none. */
	public ElementTableImpl getChild(int index)
	{
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	public void addChild(ElementTableImpl child)
	{
		children.add(child);
	}
}
