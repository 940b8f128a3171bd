package LorbeVel;

/**
 * A NodeResult that adds no members.
 */
interface ScopedResolver extends NodeResult
{
}
