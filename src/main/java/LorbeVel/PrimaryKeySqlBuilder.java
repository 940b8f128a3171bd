package LorbeVel;

class PrimaryKeySqlBuilder extends BaseSqlTransformer {
    private SqlDialect dialect;
    private TableName table;
    
    /**
     * The dialect is copied, so later changes to the caller's dialect do not affect this builder.
     */
    public PrimaryKeySqlBuilder(SqlDialect dialect) {
        if (dialect == null) {
            this.dialect = SqlDialect.DEFAULT.copy();
        } else {
            this.dialect = dialect.copy();
        }
    }
    
    public void setTable(TableName table) {
        this.table = table;
    }
    
    @Override
    public String printParameters(ColumnList<ColumnDefinition> columns) throws Exception {
        StringBuilder buff = new StringBuilder();
        for (ColumnDefinition column : columns) {
            if (column.primaryKey) {
                if (buff.length() > 0) {
                    buff.append(", ");
                }
                buff.append(dialect.quote(column.name));
            }
        }
        if (buff.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("CONSTRAINT pk_");
            // The constraint name joins an 8-character hash of table and columns with 8 random
            // characters, so building the same key twice gives different names.
            sb.append(StringUtils.hash((table != null ? table.getPath() : "") + "_" + buff.toString()).substring(0, 8));
            sb.append("_").append(StringUtils.randomId().substring(0, 8));
            sb.append(" PRIMARY KEY(").append(buff.toString()).append(")");            
            return sb.toString();
        }
        // Returns null when no column is a primary key.
        return null;
    }
}
