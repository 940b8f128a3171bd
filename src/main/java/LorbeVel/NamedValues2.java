package LorbeVel;

import java.util.Vector;

/**
 * Plain holder whose fields start empty rather than null.
 */
class NamedValues2 {
	public String host = "";
	public String user = "";
	public String database = "";
	public Vector<String> values = new Vector<String>();
}
