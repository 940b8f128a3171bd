package LorbeVel;

final class StatementHandler extends DatabaseRouter
{
    public StatementHandler(TaskContext dbConnection, MessageLogger2 logger)
    {
        super(dbConnection, logger);
    }

    @Override
    public ExecutionStep handle(Command sce) throws Exception
    {
        // One step is planned per parsed statement. Each step is told whether more statements
        // follow, so only the last one reports the end of the batch.
        ExprParser[] parsedStatements =
            ExprParser.parseAll(sce.getText(),MySqlStatementParser.getInstance());
        ExecutionStep[] steps = new ExecutionStep[parsedStatements.length];
        for (int i = 0; i < parsedStatements.length; ++i)
        {
            steps[i] = planStatement(
                parsedStatements[i], i + 1 < parsedStatements.length);
        }

        return new CompositeStep(steps);
    }

    /**
     * 处理单条SQL语句
     *
     * @param sql
     *            SQL语句
     * @return 执行任务
     * @throws Exception
     */
    private ExecutionStep planStatement(
        ExprParser sql,
        boolean hasMoreStatements) throws Exception
    {
        // The finally block times the statement and logs success or failure through the execution
        // logger. Every early return sets fail first, and the catch rethrows after setting it.
        long start = System.currentTimeMillis();
        boolean fail = false;
        String dbName = "";
        UserPrivileges uprivilege = null;
        try
        {
            ResolvedStatement res = null;

            res = ResolvedStatement.of(sql.getText(), sql.getStatement());
            // These statement types are logged and audited using text printed back from the parsed
            // tree, not the client's raw text.
            if (sql.getStatement() instanceof CreateUserStatement ||
                sql.getStatement() instanceof CreateDatabaseStatement ||
                sql.getStatement() instanceof DatabaseOrUserStatement)
            {
                res = ResolvedStatement.of(
                    MySqlStatementParser.getInstance().printStatement(sql.getStatement()),
                    sql.getStatement());
            }

            // Newlines are flattened so each logged statement takes a single line.
            this.connection.log(
                2,
                this.database.getConnectionId(),
                Command.describe(3) + ": " + escapeNewlines(res.getSql()));

            //检测可执行性
            if (sql.getError() != null)
            {
                this.connection.log(
                    0, this.database.getConnectionId(),
                    ErrorFormat.format(sql.getError()));
                // A parse error is still passed to a backend connection: the default database if
                // there is one, otherwise the "__Default4Logging" source if it is registered. The
                // client then always gets an error step.
                if (database.hasDefaultDatabase())
                {
                    database.getDataSources().get(database.getDefaultDatabase()).getConnection().translate(sql,null);
                }
                else
                {
                    if (database.getDataSources().get("__Default4Logging") != null)
                    {
                        database.getDataSources().get("__Default4Logging").getConnection().translate(
                            sql, null);
                    }
                }
                fail = true;

                String errorMessage = StringUtils.messageOf(sql.getError());
                return new ErrorStep(
                    this.database,
                    ErrorCode.QUERY_TOO_LARGE.withMessage(errorMessage));
            }

            // The database name comes from the resolved statement. An unknown name stops planning
            // before any privilege check or execution.
            dbName = databaseOf(res);
            uprivilege = database.getServer().privileges.find(dbName);
            if (null == uprivilege)
            {
                String errorMessage = MessageTemplates.format(
                    "Unknown database '{0}'.",
                    new Object[]
                { dbName });
                this.connection.log(
                    0, this.database.getConnectionId(), errorMessage);
                fail = true;

                return new ErrorStep(
                    this.database, ErrorCode.WRONG_STATE.withMessage(errorMessage));
            }

            PrivilegeChecker checker = PrivilegeChecker.forDatabase(database.getServer().privileges, uprivilege);
            // Privileges are checked against the session user for the privilege the statement
            // requires. A denial is logged and returned as an ACCESS_DENIED error step.
            if (!checker.isAllowed(this.database.getSession().user.getName(), res.getRequiredPrivilege()))
            {
                String msg = ErrorMessages3.format(
                    "Access denied for user '{0}'@'{1}'. {2}",
                    new Object[]
                    {
                            this.database.getSession().user.getName(),
                            this.database.getSession().user.getHost(),
                            ErrorMessages3.format(
                                    "The user {0} does not have the permission for {1}",
                                    new Object[]
                                    { this.database.getSession().user.getName(), res.getSql() })
                    });
                this.connection.log(0, this.database.getConnectionId(), msg);
                fail = true;
                return new ErrorStep(this.database, ErrorCode.ACCESS_DENIED.withMessage(msg));
            }

            Node statement = res.getStatement();
            if(statement!=null){
                // Column references are rewritten in the parsed statement before any branch below
                // plans or runs it.
                ColumnRewriter columnRewriter = new ColumnRewriter(database.getConnectionId());
                columnRewriter.rewrite(sql);
            }
            if (statement instanceof AbstractLoadStatement)
            {
                ResultCursor2 queryResult = planQuery(sql, uprivilege);
                return new ResultStep(
                    this.connection, this.database,
                    queryResult, hasMoreStatements);
            }
            else if(statement instanceof ValuesStatement || statement instanceof InsertStatement)
            {
                //统计受影响的行数
                int affectedRows = this.executeStatement(sql, dbName);
                return new WriteTask(
                    this.database,
                    new OkPacket(affectedRows),
                    hasMoreStatements);
            }
            else if (statement instanceof SubqueryTable)
            {
                int affectedRows = this.executeStatement(sql, dbName);
                return new WriteTask(
                        this.database,
                        new OkPacket(affectedRows),
                        hasMoreStatements);
            }
            else if (statement instanceof NestedQuery)
            {
                int affectedRows = this.executeStatement(sql, dbName);
                return new WriteTask(
                        this.database,
                        new OkPacket(affectedRows),
                        hasMoreStatements);
            }
            else if (statement instanceof NoOpStatement)
            {
                // No OP
            }
            else if (statement instanceof CallStatement || statement instanceof ParameterizedCall)
            {
                ResultCursor2 queryResult = planTableScan(sql, dbName);
                return new ResultStep(
                    this.connection,
                    this.database,
                    queryResult,
                    hasMoreStatements);
            }
            else if (statement instanceof DescribeStatement)
            {
                ResultSetFactory setBuilder = new ResultSetFactory();
                setBuilder.setCatalogName(dbName);
                setBuilder.setTableName(statement.getName());
                setBuilder.setConnection(findDatabase(dbName));
                return new ResultStep(
                    this.connection,
                    this.database,
                    setBuilder.createResultSet(),
                    hasMoreStatements);
            }
            else if (statement instanceof ShowStatement)
            {
                if (this.database.getServer().auditLog != null)
                {
                    // Show kind 10 refreshes the audit log for this connection before the
                    // information schema result is built.
                    if (((ShowStatement) statement).getKind()
                        == 10)
                    {
                        this.database.getServer().auditLog.refresh(this.database.getConnectionId());
                    }
                }

                InformationSchemaBuilder setFactory =
                    new InformationSchemaBuilder(
                        this.database.getServer(),
                        findDatabase("INFORMATION_SCHEMA"),
                        this.database.getCharset());

                setFactory.setDatabaseName(dbName);
                setFactory.setConnection(findDatabase(dbName));
                setFactory.setStatement(sql);

                ResultCursor2 showResult = setFactory.build();
                return new ResultStep(
                    this.connection, this.database,
                    showResult, hasMoreStatements);
            }
            else if (statement instanceof SetStatement)
            {
                // Set service variables
                applySetVariables((SetStatement) statement);
            }
            else if (statement instanceof UserVariableStatement)
            {
                UserVariableStatement sysFunc = (UserVariableStatement) statement;
                ResultCursor2 cursor =
                    planUserVariable(sysFunc.getScope(), sysFunc.getVariableName());

                return new ResultStep(
                    this.connection, this.database,
                    cursor, hasMoreStatements);
            }
            else if (statement instanceof SkipStatement)
            {
                ResultCursor2 cursor = planEmpty((SkipStatement) statement);

                return new ResultStep(
                    this.connection, this.database,
                    cursor, hasMoreStatements);
            }
            else if (statement instanceof UseClause)
            {
                // "use database" statement
                UseClause use = (UseClause) statement;
                String dbn = use.getDatabaseName();
                // A USE of an unknown database fails with error 1049. The literal name NULL is
                // accepted and falls through to the OK packet without changing the current
                // database.
                if (this.database.hasDatabase(dbn))
                {
                    // set 'database' metadata
                    this.database.getSession().currentDatabase =
                        this.database.getServer().privileges.find(dbn);
                }
                else
                {
                    if (!StringUtils.equalsText(dbn, "NULL"))
                    {
                        String err = MessageTemplates.format(
                            "Unknown database '{0}'.",
                            new Object[] { dbn });

                        this.connection.log(
                        0, this.database.getConnectionId(), err);
                        return new ErrorStep(
                            this.database, new ErrorCode(1049, "42000", err));
                    }
                }
                return new WriteTask(
                    this.database,
                    new OkPacket(
                        0, 0, 0,
                        MessageTemplates.get("Database Changed.")),
                    hasMoreStatements);
            }
            else if (statement instanceof CreateDatabaseStatement)
            {
                // DDL and user statements only reach the audit log here, and only when one is
                // configured. Create-user records but does not refresh.
                if (this.database.getServer().auditLog != null)
                {
                    this.database.getServer().auditLog.record(
                        this.database.getConnectionId(),
                        this.database.getSession().currentDatabase != null ?
                            this.database.getSession().currentDatabase.getName() : null,
                        res);
                    this.database.getServer().auditLog.refresh(this.database.getConnectionId());
                }
            }
            else if (statement instanceof CreateUserStatement)
            {
                if (this.database.getServer().auditLog != null)
                {
                    this.database.getServer().auditLog.record(
                        this.database.getConnectionId(),
                        this.database.getSession().currentDatabase != null ?
                            this.database.getSession().currentDatabase.getName() : null,
                        res);
                }
            }
            else if (statement instanceof DropStatement)
            {
                if (this.database.getServer().auditLog != null)
                {
                    this.database.getServer().auditLog.record(
                        this.database.getConnectionId(),
                        this.database.getSession().currentDatabase != null ?
                            this.database.getSession().currentDatabase.getName() : null,
                        res);
                    this.database.getServer().auditLog.refresh(this.database.getConnectionId());
                }
            }
            else if (statement instanceof RenameStatement)
            {
                if (this.database.getServer().auditLog != null)
                {
                    this.database.getServer().auditLog.record(
                        this.database.getConnectionId(),
                        this.database.getSession().currentDatabase != null ?
                            this.database.getSession().currentDatabase.getName() : null,
                        res);
                    this.database.getServer().auditLog.refresh(this.database.getConnectionId());
                }
            }
            else if (statement instanceof DatabaseOrUserStatement)
            {
                if (this.database.getServer().auditLog != null)
                {
                    this.database.getServer().auditLog.record(
                        this.database.getConnectionId(),
                        this.database.getSession().currentDatabase != null ?
                            this.database.getSession().currentDatabase.getName() : null,
                        res);
                    this.database.getServer().auditLog.refresh(this.database.getConnectionId());
                }
            }
            else if (statement instanceof CreateObjectStatement)
            {
                if (this.database.getServer().auditLog != null)
                {
                    this.database.getServer().auditLog.record(
                        this.database.getConnectionId(),
                        this.database.getSession().currentDatabase != null ?
                            this.database.getSession().currentDatabase.getName() : null,
                        res);
                    this.database.getServer().auditLog.refresh(this.database.getConnectionId());
                }
            }
            else
            {
                // Any other statement type is executed only if it is a pass-through statement.
                // Every type that falls through returns the shared registry write task.
                if (statement instanceof NativeExecuteStatement)
                {
                    executeStatement(sql, dbName);
                }
            }

            return new WriteTask(this.database,
                this.sharedRegistry, hasMoreStatements);
        }
        catch (Exception e)
        {
            fail = true;
            throw e;
        }
        finally
        {
            long timeUsed = System.currentTimeMillis() - start;
            ExecutionLogger logger = this.database.getExecutionLogger();
            if (null != logger)
            {
                logger.log(
                    "MySQL",
                    dbName,
                    uprivilege != null ? uprivilege.getLabel() : "",
                    this.database.getSession().user.getName(),
                    timeUsed,
                    !fail);
            }
        }
    }

    /**
     * Plans a query statement.
     */
    private ResultCursor2 planQuery(ExprParser sql,
                                           UserPrivileges uprivilege)
        throws Exception
    {
        String sessionVariable =
            SessionFunctionNames.findSessionFunctionName(sql.getStatement());
        ParamList params = null;
        // Session functions such as the connection id are answered locally. Last-insert-id queries
        // are excluded here so they go to a backend.
        if (sessionVariable != null && !isLastInsertIdQuery(sql.getStatement().createItems()))
        {
            return planSystemVariable(sessionVariable);
        }
        else if (isSystemVariableRef(sql.getStatement().createItems()))
        {
            // The parser gives a single system variable as MYSQL_SYSTEM_VARIABLE(name, scope): its
            // name without the "@@" prefix, as the variables are stored, and GLOBAL unless
            // @@SESSION.name names the scope.
            ColumnList<Expression2> args = ((FunctionExpression) sql.getStatement().createItems().get(0)).getArguments();
            return planUserVariable(((ColumnExpression) args.get(1)).getText(), ((ColumnExpression) args.get(0)).getText());
        }

        ColumnList tables=null;
        // Without a schema, statement parameters are bound by name to GLOBAL variable values.
        if(sql.getStatement().getSchema() == null && ((tables =sql.getStatement().collectParameters())).size()>0){
            SessionVariables sessionVariables = this.database.getServer().getVariables("GLOBAL");
            if(tables.size() > 0){
                params = new ParamList();
            }
            for(ColumnExpression columnExpression : (ColumnList<ColumnExpression>) tables){
                String colname = columnExpression.getIdentifier();
                params.add(new Param(colname, sessionVariables.get(colname)));
            }
        }
        BackendConnection databaseConnection = null;

        if (isLastInsertIdQuery(sql.getStatement().createItems())) {
            // The last-insert-id function is rewritten to SELECT SCOPE_IDENTITY() and sent to the
            // default database when one is set.
            if (sql.getStatement().createItems().get(0).getName().equalsIgnoreCase(SessionFunctionNames.lastInsertIdName))
                sql = ExprParser.parse("SELECT SCOPE_IDENTITY()");

            if (this.database.getDefaultDatabase() != null) {
                databaseConnection = findDatabase(this.database.getDefaultDatabase());
            }
        } else if (sql.getStatement().getSchema() == null) {
            // no schema given: run on INFORMATION_SCHEMA
            databaseConnection = this.database.getDataSources().get("INFORMATION_SCHEMA").getConnection();
        }
        int wcdu = this.database.getEncodingId();

        // collect the databases the statement refers to
        ColumnNameCollector dbc =
            new ColumnNameCollector(sql);

        // If no connection was fixed above, it is resolved from the database names the statement
        // references.
        if (databaseConnection == null) {
            databaseConnection = resolveDatabase(dbc.getNames());
            // dispatch to the databases found
            dispatchCommand(sql, dbc.getNames());
        }

        String targetStatement = databaseConnection.translate(sql, params);

        ResultSet2 result = databaseConnection.executeQuery(targetStatement, params, 0);

        // If building metadata fails, the result set is closed before the exception is rethrown,
        // so it is not left open.
        try {
            ColumnMetadata[] rsmd = ResultColumns.describe(result, wcdu);
            // A statement that touches more than one database gets a multi-source cursor.
            // Otherwise the cursor is labelled with the privilege entry's name.
            if (dbc.getNames().length > 1)
            {
                return new ResultCursor2(true, rsmd, result);
            } else {
                return new ResultCursor2(
                        uprivilege.getName(), rsmd, result);
            }
        } catch (Exception e) {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception ignored) {
                }
            }
            throw e;
        }
    }

    /**
     * 获取系统变量
     */
    private ResultCursor2 planSystemVariable(String name)
        throws ODataException
    {
        // The name is checked for null here, before the equalsIgnoreCase calls below.
        if ( name == null)
            throw ErrorFactory2.wrap(
                new ErrorBuilder(
                    MessageTemplates.get("The function name cannot be null.")));

        ColumnMetadata[] columns;
        if (StringUtils.equalsIgnoreCase(SessionFunctionNames.connectionIdName, name))
        {
            columns = ResultColumns.CONNECTION_ID_COLUMNS;
        }
        else
        {
            columns = ResultColumns.forFunction(name);
        }
        // Create value stash and add it to cursor
        String value = null;

        if (name.equalsIgnoreCase(SessionFunctionNames.connectionIdName))
        {
            value = this.database.getConnectionId();
        }
        else if (name.equalsIgnoreCase(SessionFunctionNames.userName))
        {
            value = this.database.getSession().user == null ?
                "" : this.database.getSession().user.getName();
        }
        else if (name.equalsIgnoreCase(SessionFunctionNames.databaseName))
        {
            // With no current database, the text "NULL" is returned rather than a null value.
            value = this.database.getSession().currentDatabase == null ?
                "NULL" : this.database.getSession().currentDatabase.getName();
        }
        else if (name.equalsIgnoreCase(SessionFunctionNames.versionName))
        {
            value = this.database.getServer().serverVariables.get(
                SessionVariables.VERSION_KEY);
        }
        else if (name.equalsIgnoreCase(SessionFunctionNames.scopeIdentityName) ||
                 name.equalsIgnoreCase(SessionFunctionNames.lastInsertIdName))
        {
            value = this.database.getServer().statusVariables.get(
                "last_insert_id");
        }
        else if (name.equalsIgnoreCase(SessionFunctionNames.currentUserName))
        {
            value = this.database.getSession().user.getName() +
                "@" + this.database.getSession().user.getHost();
        }

        // A function with no value still returns its columns, with no row.
        if (value != null)
        {
            ConnectionProperties values = new VariableHolder();
            values.put(name, value);

            return new ResultCursor2("", columns, values);
        }
        else
        {
            return new ResultCursor2("", columns);
        }
    }

    /**
     * 检查并获得变量的值
     *
     * @param scope 变量范围
     * @param name 变量名称
     */
    private ResultCursor2 planUserVariable(String scope, String name)
        throws ODataException
    {
        String value = this.database.getServer().getVariables(scope).get(name);
        ColumnMetadata[] columns =
            ResultColumns.forVariable(name, this.database.getCharset());

        ConnectionProperties values = new VariableHolder();
        values.put(name, value);

        return new ResultCursor2("", columns, values);
    }

    private ResultCursor2 planEmpty(SkipStatement st)
        throws ODataException
    {
        return new ResultCursor2("", ResultColumns.NO_COLUMNS);
    }

    private int executeStatement(
        ExprParser sql, String schema) throws Exception
    {
        if (sql.getStatement() == null)
        {
            throw ErrorFactory2.wrap(new ErrorBuilder(
                    MessageTemplates.get("The SQL text cannot be null.")));
        }

        BackendConnection databaseConnection = null;

        // Updates always run against the connection resolved for the statement's own database
        // name.
        databaseConnection = resolveDatabase(new String[] { schema });

        // dispatch to the given database
        dispatchCommand(sql, new String[]{schema});

        return databaseConnection.executeUpdate(sql, null);
    }

    private void applySetVariables(SetStatement statement)
        throws ODataException
    {
        SessionVariables stash = null;
        for(int i=0;i<statement.getCount();i++){
            String scope = statement.getScope(i);
            String key = statement.getName(i);

            // Only string values are applied. Non-string values are skipped without an error.
            if (statement.getValue(i) instanceof String)
            {
                String value = (String)statement.getValue(i);
                stash = this.database.getServer().getVariables(scope);
                // The "@" scope marks a user variable, which is stored without the settable check.
                if (scope != null && scope.equals("@"))
                {
                    stash.set(key, value);
                }
                else if (key.equalsIgnoreCase("NAMES"))
                {
                    // The NAMES value is split on '.', giving a charset and optionally a
                    // collation. Only the charset is stored, into the client, connection-collation
                    // and results variables. Any other number of parts stores empty strings.
                    String[] tokens = StringUtils.split(value, '.');
                    String vcs = "";
                    String cl = "";

                    if (tokens.length == 1)
                    {
                        vcs = tokens[0];
                    }
                    else if (tokens.length == 2)
                    {
                        vcs = tokens[0];
                        cl = tokens[1];
                    }

                    stash.set(SessionVariables.CHARACTER_SET_CLIENT, vcs);
                    stash.set(SessionVariables.COLLATION_CONNECTION, vcs);
                    stash.set(SessionVariables.CHARACTER_SET_RESULTS, vcs);
                }
                else if (key.equalsIgnoreCase("CHARACTER SET"))
                {
                    String cs = value;
                    // SET CHARACTER SET fixes the results charset to "utf8" whatever value was
                    // given.
                    String colc = "utf8";
                    stash.set(SessionVariables.CHARACTER_SET_CLIENT, cs);
                    stash.set(SessionVariables.COLLATION_CONNECTION, cs);
                    stash.set(SessionVariables.CHARACTER_SET_RESULTS, colc);
                }
                else if (key.equalsIgnoreCase("TRANSACTION"))
                {
                    // ignored
                    continue;
                }
                else if (!stash.isSettable(key))
                {
                    throw ErrorFactory2.wrap(
                        new ErrorBuilder(
                            MessageTemplates.format(
                                "The variable '{0}' cannot be set.",
                                new Object[] { key })));
                }
                else if (!key.equalsIgnoreCase(
                    SessionVariables.COLLATION_CONNECTION) ||
                    !value.equalsIgnoreCase("NULL"))
                {
                    stash.set(key, value);
                }
            }
        }
    }

    public static String escapeNewlines(String s)
    {
        // "\r\n" is replaced first so a CRLF becomes one space, not two.
        return StringUtils.replace(
            StringUtils.replace(
                StringUtils.replace(s, "\r\n", " "),
                "\n", " "),
            "\r", " ");
    }

    private static boolean isSystemVariableRef(
        ColumnList<Column> columns)
    {
        if (columns.size() == 1)
        {
            return (columns.get(0) instanceof FunctionExpression) &&
                        "MYSQL_SYSTEM_VARIABLE".equals(
                            ((FunctionExpression) columns.get(0)).getFunctionName());
        }
        else
        {
            return false;
        }
    }

    static boolean isLastInsertIdQuery(
        ColumnList<Column> columns)
    {
        if (columns.size() == 1)
        {
            String colName = columns.get(0).getName();

            return colName != null &&
                (colName.equalsIgnoreCase(
                    SessionFunctionNames.scopeIdentityName) ||
                colName.equalsIgnoreCase(
                    SessionFunctionNames.lastInsertIdName));
        }
        else
        {
            return false;
        }
    }

    private ResultCursor2 planTableScan(
        ExprParser sql,
        String dbName) throws Exception
    {
        BackendConnection srv = this.findDatabase(dbName);
        int wcdu = this.database.getEncodingId();

        // get arguments
        Node callStatement = sql.getProcedureNode();
        ColumnList params =  callStatement.getTables();
        ParamList pars = new ParamList();

        // EXEC's arguments are its items: named (@name = value) by their name, or by their place
        if (callStatement instanceof ParameterizedCall)
            for (Column item : callStatement.createItems())
                pars.add(new Param(StringUtils.stripLeading(item.getAlias(), '@'), item.getExpression().evaluate().getValue()));
        else
        for(int i=0;i<params.size();i++) {
            ColumnExpression newParam = (ColumnExpression) params.get(i);
            pars.add(new Param(newParam.getIdentifier(), 12, newParam.getIdentifier() == null ? 0 : (newParam.getValue() != null? 2 :1), newParam.getValue() == null ? null : newParam.getValue().getValue()));
        }

        ResultSet2 lrt = srv.callProcedure(
                callStatement.getName(),
                pars);
        // Create appropriate meta data
        ColumnMetadata[] header = ResultColumns.describe(
            lrt, wcdu);

        return new ResultCursor2(dbName, header, lrt);
    }

}
