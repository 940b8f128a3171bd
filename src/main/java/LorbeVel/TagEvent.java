package LorbeVel;

/**
 * Marker interface with no members: the state of one step of a tagged request, as passed to the
 * request lifecycle callbacks.
 */
public interface TagEvent
{
}
