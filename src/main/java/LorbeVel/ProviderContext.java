package LorbeVel;

/**
 * Scope of a statement visit: the statement being visited and the scope of the statement that
 * contains it, so visitors of nested queries can reach the outer ones.
 */
final class ProviderContext {
	private final AbstractDatabaseCatalog base;
	private final ProviderContext parent;

	private ProviderContext(AbstractDatabaseCatalog base, ProviderContext parent) {
		this.base = base;
		this.parent = parent;
	}

	/**
	 * The scope of a top-level statement.
	 */
	public static ProviderContext of(AbstractDatabaseCatalog base) {
		return new ProviderContext(base, null);
	}

	/**
	 * The scope of a statement nested in the given scope.
	 */
	public static ProviderContext withParent(ProviderContext parent, AbstractDatabaseCatalog base) {
		return new ProviderContext(base, parent);
	}

	public AbstractDatabaseCatalog getBase() {
		return base;
	}

	/** The scope of the containing statement; null at the top. */
	public ProviderContext getParent() {
		return parent;
	}
}
