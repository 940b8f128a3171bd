package LorbeVel;

/**
 * Identifier-qualifying rewriter whose name and alias qualification is chosen by the caller.
 */
class WrappedDelegate extends IdentifierQualifyingRewriter {

    public WrappedDelegate(AbstractRealDbDataAccess connection, boolean fQualifyNames, boolean fQualifyAliases) {
        super(connection, fQualifyNames, fQualifyAliases);
    }
}
