package LorbeVel;

/**
 * Adds nothing to BaseSupport.
 */
class DefaultSupport extends BaseSupport
{

}
