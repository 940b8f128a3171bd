package LorbeVel;

/**
 * Represents the parsed representation of a CREATE TABLE statement.
 */
public class CreateTableStatement extends Node  {

    /** 
     * Whether the "IF NOT EXISTS" clause was used. 
     */
    private boolean ifNotExists = false;
        
    /** 
     * List of column definitions for the new table. 
     * Empty if the table is created from a query. 
     */
    private ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
    
    /** 
     * Query statement used to populate the table. 
     * Null if the table is created from column definitions. 
     */
    private AbstractLoadStatement query = null;
    
    /** 
     * Text appearing between the first token and the TABLE keyword. 
     */
    private String leadingText = "";

    /**
     * Token following ON COMMIT, if present.
     */
    private String onCommit = null;
        
    /** 
     * Creates an empty create table statement.
     * @param transformer The SQL transformer for context
     */
    public CreateTableStatement(BaseSqlTransformer transformer) {
        super(transformer);        
    }
    
    /**
     * Creates a new CREATE TABLE statement by parsing SQL tokens.
     * Handles IF NOT EXISTS, column definitions, AS queries and ON COMMIT.
     * 
     * @param tokenizer The token stream containing the CREATE TABLE statement
     * @param transformer The SQL transformer for context
     * @throws Exception If parsing fails or syntax is invalid
     */
    public CreateTableStatement(ConnectionWrapper3 tokenizer, BaseSqlTransformer transformer) throws Exception {
        //
        // Construct the base database catalog command
        super(transformer);
        
        //
        // Consume the first token
        tokenizer.getFirstItem();

        //
        // Scan for table-specific reserved keyword
        ColumnSet token = tokenizer.getNextItem();
        // Every word before TABLE is gathered into the leading text, separated by single spaces.
        // Reaching the end stops the scan, and then expectKeyword reports the missing TABLE.
        while (!token.matches("TABLE") && !token.isEnd()) {
            //
            // Add more leading text
            if (leadingText != null && leadingText.length() != 0)
                leadingText += " " + token.text;
            else
                leadingText = token.text;

            //
            // Consume the token
            tokenizer.getFirstItem();
            token = tokenizer.getNextItem();
        }
        
        //
        // Expect the TABLE keyword
        tokenizer.setPath("TABLE");

        //
        // Parse if not exists, if present, and the table name
        parseTableName(tokenizer);
        
        //
        // Call extra parsing
        parseExtras(tokenizer);
        
        //
        // Scan for expression list or query
        token = tokenizer.getNextItem();
        // AS selects a query-based table, otherwise column definitions follow. Exactly one of
        // query and columns gets filled.
        if (token.matches("AS")) {
            //
            // Consume the AS
            tokenizer.getFirstItem();

            //
            // Construct statement
            query = TokenParser.parseQuery(tokenizer, transformer);
        }
        else {
            //
            // Parse column definitions
            TokenParser.parseColumns(tokenizer, columns, context);
        }
        
        //
        // Parse onCommit clause
        token = tokenizer.getNextItem();
        // The ON COMMIT clause is optional. When present it must read ON COMMIT <token> ROWS, and
        // only the token is kept.
        if (token.matches("ON")) {
            //
            // Consume the ON
            tokenizer.getFirstItem();
            
            //
            // Parse COMMIT
            tokenizer.setPath("COMMIT");

            //
            // Capture token
            onCommit = tokenizer.getFirstItem().text;
            
            //
            // Parse ROWS keyword
            tokenizer.setPath("ROWS");
        }
    }
    
    /**
     * Template method for subclasses to parse additional syntax elements.
     * 
     * @param tokenizer The token stream positioned after table name
     * @throws Exception If parsing fails
     */
    protected void parseExtras(ConnectionWrapper3 tokenizer) throws Exception {
    }

    /**
     * Parses the table name and schema information.
     * Handles IF NOT EXISTS clause if present.
     * 
     * @param tokenizer The token stream
     * @throws Exception If table name parsing fails
     */
    private void parseTableName(ConnectionWrapper3 tokenizer) throws Exception {
        //
        // See if this is an if not exists
        ColumnSet token = tokenizer.getNextItem();
        // IF must be followed by NOT and EXISTS. The next token is then read again to find the
        // table name.
        if (token.matches("IF")) {
            //
            // Expect if not exists keywords and token
            tokenizer.getFirstItem();
            tokenizer.setPath("NOT");
            tokenizer.setPath("EXISTS");
            ifNotExists = true;
            token = tokenizer.getNextItem();
        }

        //
        // Check for end of sql
        if (token.isEnd()) 
            throw tokenizer.getError(Messages2.get("Expected table name but statement ended prematurely."));
        
        //
        // Parse table name
        Expression tableName = TokenParser.parseTable(tokenizer, getContext());

        //
        // Copy out parsed information
        name = tableName.getName();
        // The schema expression is built from the parsed prefix and suffix together with the bare
        // name.
        schema = Expression.builder(tableName.getPrefix(), tableName.getSuffix(), name).build();        
    }

    /**
     * Returns the text that appears before TABLE keyword.
     * 
     * @return Leading text
     */
    public String getLeadingText() {
        return leadingText;
    }

    /**
     * Sets the text that appears before TABLE keyword.
     * 
     * @param leadingText The leading text string
     */
    public void setLeadingText(String leadingText) {
        this.leadingText = leadingText;
    }

    /**
     * Sets the token following ON COMMIT.
     * 
     * @param onCommit The ON COMMIT token
     */
    public void setOnCommit(String onCommit) {
        this.onCommit = onCommit;
    }

    /**
     * Returns the token following ON COMMIT.
     * 
     * @return The ON COMMIT token or null
     */
    public String getOnCommit() {
        return onCommit;
    }

    /**
     * Returns whether IF NOT EXISTS was specified.
     * 
     * @return true if IF NOT EXISTS clause present
     */
    public boolean isIfNotExists() {
        return ifNotExists;
    }

    /**
     * Creates a copy of this CREATE TABLE statement.
     * 
     * @return A new CreateTableStatement instance
     */
    @Override
    public Object clone() {
        // The clone is made with a null transformer and filled through copyFrom.
        CreateTableStatement clone = new CreateTableStatement(null);
        clone.copyFrom(this);
        return clone;
    }
    
    /**
     * Populates this statement with data from a source statement.
     * Used during cloning.
     * 
     * @param src The source statement to copy from
     */
    @Override
    protected void copyFrom(AbstractDatabaseCatalog src) {
        super.copyFrom(src);
        
        CreateTableStatement stmt = (CreateTableStatement)src;
        
        // Columns and query are cloned, while the text fields are shared, including the ON COMMIT
        // token.
        columns = stmt.columns == null ? null : (ColumnList<ColumnDefinition>)stmt.columns.clone();        
        ifNotExists = stmt.ifNotExists;
        leadingText = stmt.leadingText;
        onCommit = stmt.onCommit;
        query = stmt.getQuery() == null ? null : (AbstractLoadStatement)stmt.getQuery().clone();
    }
    
    /**
     * Returns the list of column definitions for the new table.
     * 
     * @return List of column definitions
     */
    public ColumnList<ColumnDefinition> getColumns() {
        return columns;
    }

    /**
     * Sets the list of column definitions.
     * 
     * @param columns List of column definitions to set
     */
    public void setColumns(ColumnList<ColumnDefinition> columns) {
        this.columns = columns;
    }
    
    /**
     * Returns the query used to populate the table.
     * 
     * @return Query statement or null
     */
    public AbstractLoadStatement getQuery() {
        return query;
    }

    @Override
    public void execute(NodeVisitor2 eventListener)
            throws Exception {
        
    }
}
