package LorbeVel;

/**
 * Plain holder for a node's name, value, type, path and count.
 */
public class NodeInfo {
	public String name;
	public String value;
	public String type;
	public String path;
	
	public int count;
}
