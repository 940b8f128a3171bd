package LorbeVel;

/**
 * A signed-in user of the MySQL-protocol server: the context it was signed in under (e.g. "admin"),
 * its user name, and the privileges it holds.
 */
abstract class BasePrincipal implements Cloneable {

	private final String context;
	private final String name;

	protected BasePrincipal(String context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	/** Applies a privilege change given by its flags. */
	public abstract void noop(int value);

	/** Applies a privilege change for one privilege type. */
	public abstract void noop(PrivilegeType type);

	public abstract boolean isAllowed(PrivilegeType type) throws Exception;

	public abstract BasePrincipal copy();

	@Override
	public abstract Object clone() throws CloneNotSupportedException;
}
