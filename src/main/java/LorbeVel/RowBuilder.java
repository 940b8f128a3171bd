package LorbeVel;

/**
 * Collects the named values of a result row; build gives them as a new row. The values stay
 * after build, so a builder reused for several rows keeps any value that is not put again.
 */
interface RowBuilder {
    RowBuilder put(String name, String value);

    Parameters build() throws ODataException;
}
