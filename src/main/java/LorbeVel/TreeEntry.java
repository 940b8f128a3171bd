package LorbeVel;

import java.util.Vector;

public class TreeEntry extends AddressBase
  {
  private int depth = 0;
  private int childCount = 0;
  private int flagF = 0;
  private int flagG = 0;
  public int index = -1;
  protected TreeNode2 parent = null;
  private TreeNode2 owner = null;
  public boolean isDefault = true;
  private String name = "";
  private Vector children = new Vector();
  public TreeEntry()
    {
    this(null, null, -1, "");
    }
  /**
   * entryName must not be null; its length is read directly.
   */
  public TreeEntry(TreeNode2 entryParent,TreeNode2 entryOwner,int entryIndex,String entryName)
    {
    // Without a parent, a placeholder TreeNode2 is built so parent is never null after
    // construction.
    if (entryParent == null)
      {
      entryParent = new TreeNode2(entryOwner,"","entry","","entry",new Vector(),new Vector(),-1,-1);
      }
    parent = entryParent;
    owner = entryOwner;
    index = entryIndex;
    // isDefault stays true only for an empty name.
    if (entryName.length() > 0)
      {
      isDefault = false;
      }
    name = entryName;
    }
  public TreeNode2 getParent()
    {
    return parent;
    }
  /**
   * The entry takes the name of the segment it begins with; what is added to it is kept in order
   * as { kind, item } pairs.
   */
  public void begin(Segment segment)
    {
    name = segment.getName() == null ? "" : segment.getName();
    isDefault = name.length() == 0;
    depth++;
    }
  public void end(Segment segment)
    {
    depth--;
    }
  private void addPart(String kind, Object item)
    {
    children.add(new Object[] { kind, item });
    childCount++;
    }
  public void addChild(Segment segment)
    {
    addPart("child", segment);
    }
  public void addAttribute(Segment segment)
    {
    addPart("attribute", segment);
    }
  public void addComment(Segment segment)
    {
    addPart("comment", segment);
    }
  public void addCdata(Segment segment)
    {
    addPart("cdata", segment);
    }
  public void addColumn(Listener2 column)
    {
    addPart("column", column);
    }
  @Override
  public Object clone()
      throws CloneNotSupportedException
    {
    return super.clone();
    }
  }
