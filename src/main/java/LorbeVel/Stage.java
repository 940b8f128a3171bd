package LorbeVel;

public abstract class Stage {

	public abstract void process(int status) throws Exception;
	public abstract void finish() throws Exception;
	
	/**
	 * max 0 gives a NamedLock and 1 throws; any other value returns null.
	 */
	public static Stage create(String name, int max) throws ODataException {
		Stage stage = null;
		switch (max) {
		case 0:
			stage = new NamedLock(name);
			break;
		case 1:
			throw new ODataException("NotImplemented", "This feature is not yet implemented.");
		}
		return stage;
	}
	
}
