package LorbeVel;

public final class SchemaSubset implements CopyableObject {
    private SchemaInfo schema;
    private SubsetItem[] children;

    public SchemaSubset(SchemaInfo schema, SubsetItem[] children) {
        this.schema = schema;
        this.children = children;
    }

    public SchemaInfo getSchema() {
        return schema;
    }

    public SubsetItem[] getChildren() {
        return children;
    }

    /**
     * Deep-copies the children, but the schema reference stays shared. A null children array
     * throws here.
     */
    @Override
    public Object clone() {
        SubsetItem[] aCopy = new SubsetItem[this.children.length];

        for (int i = 0; i < aCopy.length; i++)
            aCopy[i] = (SubsetItem)this.children[i].clone();

        return new SchemaSubset(this.schema, aCopy);
    }
}
