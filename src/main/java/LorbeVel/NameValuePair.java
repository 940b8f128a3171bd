package LorbeVel;

/**
 * Mutable public name/value holder; either field may be null.
 */
public class  NameValuePair{
		public  String name;
	   	public  String value;
}
