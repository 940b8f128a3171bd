package LorbeVel;

/**
 * Supplies quoting and lexical character sets for identifiers; DEFAULT uses every base
 * implementation unchanged.
 */
public abstract class IdentifierEscaper {
    public static final IdentifierEscaper DEFAULT = new DefaultImpl();
    
    public char[] getEscapeChars() {
        return new char[] { '\\' };
    }
    
    public char[] getQuoteChars() {
        return new char[] { '\\' };
    }
    
    public String[] getEncodingTags() {
        return new String[] { "_latin1", "_utf8", "N" };
    }
    
    public String[] getPrefixMarkers() {
        return new String[] { "?", "@" };
    }
    
    public String getOperatorChars() {
        return "!<=>*,+-%/|&";
    }
    
    /**
     * The base implementation resolves no type and returns ColumnSet.NONE.
     */
    public ColumnSet resolveType(Parameters2 nameParts) throws Exception {
        return ColumnSet.NONE;
    }
    
    static final class DefaultImpl extends IdentifierEscaper {}
    
}
