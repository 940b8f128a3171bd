package LorbeVel;

/**
 * All privilege types, in declaration order.
 */
class PrivilegeTypes {
	static final PrivilegeType[] VALUES = PrivilegeType.values();
}
