package LorbeVel;

/**
 * Adds nothing to its superclass.
 */
public abstract class AbstractBaseNode extends BaseNode {}
