package LorbeVel;

/**
 * A principal under a given context that answers everything through another principal.
 */
final class DelegatingPrincipal extends BasePrincipal {

	private final BasePrincipal target;

	public DelegatingPrincipal(String context, BasePrincipal target) {
		super(context, target.getName());
		this.target = target;
	}

	@Override
	public void noop(int value) {
		target.noop(value);
	}

	@Override
	public void noop(PrivilegeType type) {
		target.noop(type);
	}

	@Override
	public boolean isAllowed(PrivilegeType type) throws Exception {
		return target.isAllowed(type);
	}

	@Override
	public BasePrincipal copy() {
		return new DelegatingPrincipal(getContext(), target);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
