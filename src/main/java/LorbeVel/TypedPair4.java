package LorbeVel;

public class TypedPair4 extends EdiTranslator {

	public TypedPair4(Object arg1, Object arg2) {
		super(arg1, arg2);
		// Every pair built here has component type 3.
		setComponentType(3);
	}

}
