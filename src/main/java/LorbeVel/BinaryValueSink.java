package LorbeVel;

/**
 * The extended version of {@link SchemaVisitor} that can write data values with strongly typed format.
 */
public interface BinaryValueSink extends SchemaVisitor
{
    /**
     * Typed write callbacks that take a column index and a qualifier.
     */
    void writeStringValue(String name, int columnIndex, String qualifier);

    void writeBooleanArray(String name, int columnIndex, boolean [] nullable);

    void writeBinary(String name, byte [] bytes, boolean readOnly);

    void writeIndexedString(String name, int columnIndex, String qualifier);

    void writeNamedString(String name, int columnIndex, String qualifier);

    /**
     * Writes a bare name.
     */
    void writeName(String name);
}
