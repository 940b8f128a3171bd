package LorbeVel;

/**
 * Picks configuration by the conditions it is given.
 */
interface ConfigSelector
{
}
