package LorbeVel;

/**
 * This interface adds no members to FlagsCallback. It only gives implementations a distinct type.
 */
public interface TokenProvider extends FlagsCallback
{
}
