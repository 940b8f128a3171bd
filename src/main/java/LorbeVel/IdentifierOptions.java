package LorbeVel;

/**
 * How the names of generated column metadata are written: normalizeIdentifiers passes catalog,
 * schema, table and column names through StringUtils.normalizeIdentifier.
 */
public class IdentifierOptions {
    public boolean normalizeIdentifiers;
}
