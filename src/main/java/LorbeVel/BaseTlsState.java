package LorbeVel;

/**
 * Adds nothing to StateBase and acts only as a named type.
 */
public class BaseTlsState extends StateBase
{
}
