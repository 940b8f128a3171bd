package LorbeVel;

/**
 * Hashes the input; keySource[0] is the algorithm name and the remaining entries go to hash as
 * extra key material.
 */
public class DigestFunction extends HashFunctionBase implements Formatter
{
    @Override
    public String formatValue(final String input, final String[] keySource) throws ODataException {
        final Object value = null;
        try {
            String digest;
            // An empty algorithm name with extra entries falls through to the next branch, which
            // still passes keySource[0] as the algorithm. With no entries at all, SHA-256 is used.
            if (keySource.length > 1 && !TextUtil.isEmpty(keySource[0])) {
                digest = this.hash(input, TextUtil.subArray(keySource, 1), keySource[0]);
            }
            else if (keySource.length > 0) {
                digest = this.hash(input, new String[0], keySource[0]);
            }
            else {
                digest = this.hash(input, new String[0], "SHA-256");
            }
            return digest;
        }
        catch (Exception ex) {
            throw new ODataException(TextUtil.nameOf(this), ex.getMessage());
        }
    }
}
