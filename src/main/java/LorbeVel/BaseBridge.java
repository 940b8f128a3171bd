package LorbeVel;

/**
 * Adds nothing to BaseSupport; it only gives that behaviour this type name.
 */
@SuppressWarnings("unused")
class BaseBridge extends BaseSupport {

}
