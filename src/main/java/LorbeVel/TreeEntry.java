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
  @Override
  public Object clone()
      throws CloneNotSupportedException
    {
    return super.clone();
    }
  }
