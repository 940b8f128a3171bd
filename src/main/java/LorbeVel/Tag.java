package LorbeVel;

/**
 * Marker interface with no members, used only to tag types.
 */
public interface Tag
{
}
