package LorbeVel;

/**
 * Marks SQL tree nodes and adds no members of its own.
 */
public interface SqlNode extends FlagsCallback
{
}
