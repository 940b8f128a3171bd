package LorbeVel;

/**
 * Adds nothing to ContextBase.
 */
class DefaultContext extends ContextBase {

}
