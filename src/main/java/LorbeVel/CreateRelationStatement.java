package LorbeVel;

public class CreateRelationStatement extends Node {

    private boolean ifNotExists = false;
    private String tableType = "TABLE";

    public CreateRelationStatement(BaseSqlTransformer context) {
        super(context);
    }

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception {
    }

    public CreateRelationStatement(ConnectionWrapper3 tokenizer, BaseSqlTransformer context) throws Exception {
        super(context);

        tokenizer.getFirstItem();
        ColumnSet token = tokenizer.getNextItem();

        // use current token to determine statement type
        if (token.matches("TABLE")) {
            tokenizer.getFirstItem();
            tableType = "TABLE";
        } else if (token.matches("LOCAL")) {
            tokenizer.getFirstItem();
            tokenizer.setPath("VIEW");
            tableType = "LOCAL VIEW";
        } else if (token.matches("DERIVED")) {
            tokenizer.getFirstItem();
            tokenizer.setPath("VIEW");
            tableType = "DERIVED VIEW";
        } else {
            // Any other leading word is read as a plain view, and the path is set to VIEW.
            tokenizer.setPath("VIEW"); // currently anything remaining after table|local|derived is view
            tableType = "VIEW";
        }

        parseIfNotExists(tokenizer);
    }

    @Override
    public Object clone() {
        // The null context is replaced by copyFrom, which copies every field from this statement.
        CreateRelationStatement statement = new CreateRelationStatement(null);
        statement.copyFrom(this);
        return statement;
    }

    public String getTableType() {
        return tableType;
    }

    /** True for DROP ... IF EXISTS (the flag parseIfNotExists sets). */
    public boolean isIfExists() {
        return ifNotExists;
    }

    public Expression getTableRef() {
        return this.getSchema();
    }

    public String getTableName() {
        return this.getSchema() == null ? null : this.getSchema().getName();
    }

    @Override
    protected void copyFrom(AbstractDatabaseCatalog other) {
        super.copyFrom(other);
        // copyFrom assumes other is a CreateRelationStatement and throws ClassCastException
        // otherwise.
        CreateRelationStatement of = ((CreateRelationStatement) other);
        ifNotExists = of.ifNotExists;
        tableType = of.tableType;
    }

    private void parseIfNotExists(ConnectionWrapper3 tokenizer) throws Exception {
        // [IF EXISTS]
        ColumnSet token = tokenizer.getNextItem();
        // The flag is set when an IF is seen, and the next token must still name the table.
        if (token.matches("IF")) {
            tokenizer.getFirstItem();
            tokenizer.setPath("EXISTS");
            ifNotExists = true;
            token = tokenizer.getNextItem();
        }

        // If the input ends after the keywords, the error says the table name is missing rather
        // than failing inside the name parser.
        if (token.isEnd()) {
            throw tokenizer.getError(Messages2.get("Expected table name but statement ended prematurely."));
        }

        Expression parsed = TokenParser.parseTableName(tokenizer, getContext());
        name = parsed.getName();
        schema = Expression.builder(parsed.getPrefix(), parsed.getSuffix(), name).build();
    }
}
