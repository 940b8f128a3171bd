package LorbeVel;

import java.util.Vector;

// A class to hold a name with its keys and values

class NameList
{
	public String name = "";
	
	public Vector<String> keys = new Vector<String>();

	public Vector<String> values = new Vector<String>();
	
}
