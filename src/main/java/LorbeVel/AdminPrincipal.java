package LorbeVel;

/**
 * Principal whose privileges come from a YesFilter.
 */
final class AdminPrincipal extends BasePrincipal {

	private final PrivilegeDefinition accessChecker = new YesFilter(getContext());

	public AdminPrincipal(String username) {
		super("admin", username);
	}

	@Override
	public void noop(int value) {

	}

	@Override
	public void noop(PrivilegeType type) {

	}

	@Override
	public boolean isAllowed(PrivilegeType type) throws Exception {
		// Allowed only when the checker answers YES.
		return accessChecker.getPrivilege(type) == YesNo.YES;
	}

	@Override
	public BasePrincipal copy() {
		// The copy is a DelegatingPrincipal wrapping this object, not an AdminPrincipal. clone
		// returns the same.
		return new DelegatingPrincipal(getContext(), this);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

}
