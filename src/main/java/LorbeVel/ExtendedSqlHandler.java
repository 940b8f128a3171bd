package LorbeVel;

/**
 * Adds nothing to SqlHandler.
 */
public class ExtendedSqlHandler extends SqlHandler
{
 }
