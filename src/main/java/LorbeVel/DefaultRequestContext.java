package LorbeVel;

/**
 * The default (Sqlite) SQL-writing context over given settings.
 */
class DefaultRequestContext extends ApiRequestContext {
    DefaultRequestContext(ConnectionContext settings) {
        super(settings);
    }

    /** A copy over the same settings with its own copy of the dialect, so changing one leaves the other. */
    @Override
    public ApiRequestContext createCopy() {
        DefaultRequestContext copy = new DefaultRequestContext(getSettings());
        copy.setTransaction(getTransaction().copy());
        return copy;
    }
}
