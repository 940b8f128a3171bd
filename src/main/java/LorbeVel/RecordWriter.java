package LorbeVel;

/**
 * Receives schema and type metadata as it is written; byte[] names and boolean[] overloaded flags
 * pass through as given.
 */
public interface RecordWriter extends ProgressListener2 {
    void writeInt(int intValue, String form);

    void writeType(String cat, int tid, String origName);

    void writeJavaType(int posn, String jType);

    void writeTypeName(int posn, String tName);

    void writeString(String str);

    void writeName(String nmspace, byte[] name, boolean qualified);

    void writeLabel(String name);

    void writeColumn(String nmspace, String pfx, String attr, int col, String catalog, int posn, boolean[] overloaded);

    void writeTable(String pfx, String schema, byte[] name, boolean[] overloaded);

    void writeSchema(String pfx, String lName, byte[] name);

    void writeCatalog(String cat);

    void writeForeignKey(String targetCat, int pk, int col, int upd, int del, int fk, int sch, int tbl, boolean[] deferr);

    void endCatalog(String cat);
}
