package LorbeVel;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A comparator class that sorts items by their name.
*/
public class ItemNameComparator implements Comparator
{
	public String name = "";
	public String title = "";
	public ComplexType source = null;
	public boolean enabled = true;
	public boolean hidden = false;
	public boolean readOnly = false;
	public boolean required = false;
	public int minIndex = -1;
	public int maxIndex = -1;
	public String description = "";
	public Vector<Annotation> children = null;
	public Hashtable<String,String> properties = new Hashtable<String,String>();
	public NavigationProperty parent = null;
@Override
public int compare(Object o1, Object o2) {
	// Comparison is case-insensitive. A null name throws, and objects that are not of this type
	// throw ClassCastException.
	return ((ItemNameComparator) o1).name.compareToIgnoreCase(((ItemNameComparator) o2).name);
}
}
