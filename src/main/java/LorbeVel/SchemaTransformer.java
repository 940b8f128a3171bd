package LorbeVel;

/**
 * Rebuilds a table name with its alias; the namespace is kept only for TVF fields.
 */
final class SchemaTransformer implements ValueTransformer {
    @Override
    public TableName transform(TableName tableName, FieldFlag flag) {
        TableName.Builder builder;
        if (FieldFlag.TVF == flag) {
            builder = TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName()).setNamespace(tableName.getNamespace());
        } else {
            builder = TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName());
        }

        return builder.setAlias(tableName.getAlias()).build();
    }

    @Override
    public boolean isSelectable(TableName tableName, FieldFlag flag) {
        return true;
    }

    @Override
    public boolean isVisible(TableName tableName, FieldFlag flag) {
        return true;
    }
}
