package LorbeVel;

/**
 * Uses all the behaviour of AttributeSetBase unchanged.
 */
class DefaultAttributeSet extends AttributeSetBase {
}
