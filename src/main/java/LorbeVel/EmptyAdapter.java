package LorbeVel;

/**
 * Adds no members to AdapterBase.
 */
class EmptyAdapter extends AdapterBase
{
}
