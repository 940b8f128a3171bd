package LorbeVel;

/**
 * Adds nothing to TlsState and acts only as a named type.
 */
public class BaseTlsState extends TlsState
{
}
