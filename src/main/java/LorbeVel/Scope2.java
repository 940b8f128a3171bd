package LorbeVel;

/**
 * The settings of a metadata cache, read once from its connection: whether the source has several
 * catalogs or schemas, the kinds listed with full metadata, the provider of the table types and
 * how far the table listing is filled.
 */
class Scope2
{
    /** The provider of the table types (Connection2.getConnectionOption). */
    NameProvider connectionOption;
    String[] fullMetadata;
    boolean multipleSchemas;
    boolean multipleCatalogs;
    FillState tableMode = FillState.Empty;

    /**
     * Forgets how far the table listing was filled, after cached listings were dropped.
     */
    void reset()
    {
        this.tableMode = FillState.Empty;
    }
}
