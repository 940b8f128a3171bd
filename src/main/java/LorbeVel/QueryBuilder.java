package LorbeVel;

public class QueryBuilder extends BaseStatement2 {

	@Override
	public ResultSet2 executeQuery() throws Exception {

		// Prepares the command text against the catalog and target, keeps the prepared query in
		// the field, then executes it with the current parameters and options.
		NativeExecuteOperation operation = new NativeExecuteOperation(connection, getCommandText());

		preparedQuery = operation.prepare(new QueryRef(catalog, getTarget(), null, null));

		return operation.execute(preparedQuery, parameters, getOptions());

	}
	
	
	
}
