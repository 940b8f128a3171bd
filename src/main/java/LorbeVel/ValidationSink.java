package LorbeVel;

/**
 * Validation output callbacks.
 */
public interface ValidationSink extends SchemaVisitor {

    /**
     * The parameter names differ between methods, so the meaning of each callback is set by the
     * implementing class.
     */
    void writeTextIntText(String name, int type, String value);

    void writeBoolArrayAt(String key,
                    int dataType,
                    boolean[] boolValue);

    void writeTextAtB(String name, int type, String value);

    void writeTextAtC(String nm,
                   int rt,
                   String av);

    void writeLine(String v);

    void writeLineB(String rawValue);

    void writeLongBytes(String name,
                  long count,
                  byte[] data);

    void writeQuadText(String name,
                       int typeid,
                       String typeName,
                       String usageid);

    void writeFlag(String name, boolean value);

    /**
     * Takes a type name with a boolean array.
     */
    void writeFlagArray(String type, boolean[] value);

}
