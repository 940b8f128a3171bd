package LorbeVel;

/**
 * Writes the sort keys and rows of an external sort to a run and reads them back in the same
 * order.
 */
interface ResultCodec
{
    void writeKey(ValueWriter writer, SortKey key) throws Exception;

    void writeTarget(ValueWriter writer, Target row) throws Exception;

    SortKey readKey(DataReader reader) throws Exception;

    Target readTarget(DataReader reader) throws Exception;
}
