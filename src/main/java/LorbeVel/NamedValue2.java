package LorbeVel;

/**
 * Parameter container class.
 */
public class NamedValue2 extends BaseAttribute {

	/**
	 * Both fields default to empty strings, and the two-argument constructor can replace them with
	 * null.
	 */
	private String name = "";
	private String value = "";

	public NamedValue2(){

		super();
	}

	public NamedValue2(String name, String value){

		super();
		this.name = name;
		this.value = value; 
	}
}
