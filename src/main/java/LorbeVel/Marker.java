package LorbeVel;

/**
 * Tag interface with no members.
 */
public abstract interface Marker
{
}
