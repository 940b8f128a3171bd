package LorbeVel;

import java.util.ArrayList;

class ParameterizedQueryTask extends QueryTask {

    @Override
    protected QualifiedName resolveQualifiedName() {
        // Statements without a procedure fall back to the base name resolution.
        if (statement.getProcedure() == null) {
            return super.resolveQualifiedName();
        }

        return statement.getProcedure().getQualifiedName();
    }

    @Override
    protected void bindParameters() throws Exception {
        applyParameters(statement, command, session.getOptions());
    }

    @Override
    protected void prepareParameters() throws Exception {
        // The cached parameters are cleared so the base class rebuilds them for plain statements.
        if (statement.getProcedure() == null) {
            allParameters = null;
            super.prepareParameters();
        }
        else {
            prepare();
            // Procedure metadata is looked up only once. Later calls reuse allParameters.
            if (allParameters == null) {
                QualifiedName name = resolveQualifiedName();
                try {
                    String catalog = name.getCatalog();
                    String schema = name.getSchema();
                    String proc = name.getName();

                    allParameters = new ProcedureParameters(getMetadata().getProcedureParameters(
                            catalog, schema, proc));
                    resultParameters = new ProcedureParameters();
                    for (Parameter2 param : allParameters.getAll()) {
                        // An output "*" parameter marks a return value rather than a real
                        // argument.
                        if (("*".equals(param.getName())) && (param.getDirection() == 1)) {
                            // A '*' parameter is removed from the list and only recorded as a flag.
                            allParameters.remove(param);
                            hasReturnValue = true;
                        }
                        else if ((param.getDirection() == 1) || (param.getDirection() == 4)
                                || (param.getDirection() == 2)) {
                            resultParameters.add(param);
                        }
                    }
                }
                catch (Exception ex) {
                    throw ErrorFactory.wrap(ex, ErrorCategory.STMT);
                }

                if ((statement != null) && (statement.getBody() != null)) {
                    if (statement.getQueryType() == QueryType.EXEC) {
                        execParameters = new ProcedureParameters();
                        execColumns = new ArrayList<ColumnExpression>();
                        ColumnList columns = statement.getBody().getColumns();
                        for (int i = 0; i < columns.size(); i++) {
                            Column column = (Column) columns.get(i);
                            ColumnExpression colX = (ColumnExpression) column
                                    .getExpression();
                            Parameter2 param = null;
                            // Only explicit, non-default parameter columns are bound to procedure
                            // parameters.
                            if (colX.isParameter() && !colX.isDefault()) {
                                param = findParameter(column.getName(), 0);
                                if (param == null) {
                                    // A name like "p#2" is matched by its part before '#', which
                                    // gives "p".
                                    int index = (column.getName() == null) ? -1 : column
                                            .getName().indexOf("#");
                                    if (index > -1) {
                                        param = findParameter(
                                                column.getName().substring(0, index), 0);
                                    }
                                    else if (StringHelper.startsWith(column
                                            .getName(), "@")) {
                                        param = findParameter(
                                                column.getName(), 1);
                                    }
                                    else {
                                        // A bare name is retried with "@" added, so "id" is looked
                                        // up as "@id".
                                        param = findParameter("@" + column.getName(), 0);
                                    }
                                }

                                // A column that matches no procedure parameter fails the whole
                                // prepare step.
                                if (param == null) {
                                    throw ErrorFactory.create(ErrorCategory.STMT,
                                            "The parameter '{0}' does not exist.",
                                            new Object[] { column.getName() });
                                }

                                // execParameters and execColumns stay aligned by index.
                                execParameters.add(param);
                                execColumns.add(colX);
                            }
                        }
                    }
                }

            }
        }
    }

}
