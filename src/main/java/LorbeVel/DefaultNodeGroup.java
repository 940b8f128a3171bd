package LorbeVel;

/**
 * Adds nothing to its base class.
 */
public class DefaultNodeGroup extends AbstractNodeGroup
{

}
