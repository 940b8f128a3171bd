package LorbeVel;

// 元数据的类型
public enum MetadataType {
    /**
     * Constant order gives the ordinals, so reordering changes any stored ordinal.
     */
    Catalogs,
    Schemas,
    Tables,
    Views,
    Procedures,
    Functions,
    Columns,
    Indexes,
    SpParameters,
    FunctionParameters,
    PrimaryKeys,
    ImportedForeignKeys,
    ExportedForeignKeys,
    Root
}
