package LorbeVel;

/**
 * A query language that queries can be written in, registered by name in a QueryRegistry.
 */
public interface QueryLanguage
{
}
