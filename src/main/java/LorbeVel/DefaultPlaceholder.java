package LorbeVel;

/**
 * Adds nothing to FixedWriteOp.
 */
class DefaultPlaceholder extends FixedWriteOp {
}
