package LorbeVel;

/**
 * A privilege definition that always answers YES.
 *
 */
final class YesFilter extends PrivilegeDefinition {
    public YesFilter(String providerName) {
        super(providerName);
    }

    @Override
    public void setPrivilege(PrivilegeType privileges, YesNo flag) {
        //nothing to do
    }

    @Override
    public YesNo getPrivilege(PrivilegeType privileges) {
        // Every privilege is granted regardless of type, and setPrivilege never changes this.
        return YesNo.YES;
    }

    @Override
    public Object clone() {
        // Returns the same instance, since the filter holds no state that a copy would need to
        // separate.
        return this;
    }
}
