package LorbeVel;

/**
 * Rebuilds a table name with its alias; the namespace is kept only for TVF fields.
 */
final class SchemaTransformer implements TableFilter {
    @Override
    public Expression resolve(Expression tableName, TableSourceKind flag) {
        Expression.Builder builder;
        if (TableSourceKind.TVF == flag) {
            builder = TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName()).setNamespace(tableName.getNamespace());
        } else {
            builder = TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName());
        }

        return builder.setAlias(tableName.getAlias()).build();
    }

    @Override
    public boolean accepts(Expression tableName, TableSourceKind flag) {
        return true;
    }

    @Override
    public boolean searchesInside(Expression tableName, TableSourceKind flag) {
        return true;
    }
}
