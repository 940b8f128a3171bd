package LorbeVel;

class DefaultResolver extends ResolverBase {
    /** 构造
    */
    public DefaultResolver() {
        // Always uses DEFAULT_MODE.
        super(DEFAULT_MODE);
    }
}
