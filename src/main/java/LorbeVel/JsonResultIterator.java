package LorbeVel;

import java.sql.DatabaseMetaData;

/**
 * The JSON GET operation as a base for operations that adjust the request before it runs: prepare
 * reads the connection, query and input attributes as JsonDataSource does, and executeStandard
 * runs the request and reads the JSON rows through the result columns.
 */
public class JsonResultIterator extends JsonDataSource {

	/** The operation's input attributes; the request runs with them. */
	protected ConnectionProperties attributes;

	protected void prepare(ConfigSession context) throws ConnectorException {
		init(context);
		this.attributes = this.properties;
	}

	/**
	 * Runs the request: the rows are mapped through the columns of the table, or through the result
	 * parameters of a stored procedure, and read as JsonBaseTable.execute reads them.
	 */
	protected void executeStandard(ConfigSession context) throws ConnectorException {
		ResultMetadataAdapter metadata;
		if (query.isProcedure()) {
			ProcedureParameters results;
			try {
				results = new ProcedureParameters(connection.getProcedureParameters(null, null, query.getTableName()));
			} catch (Exception e) {
				throw ErrorFactory2.wrap(e);
			}
			// keep only the result columns
			for (int i = results.getCount() - 1; i >= 0; i--) {
				if (results.getDirection(i) != DatabaseMetaData.procedureColumnResult)
					results.removeColumn(results.getColumnName(i));
			}
			metadata = new ResultMetadataAdapter(results);
		} else {
			metadata = new ResultMetadataAdapter(ConfigLoader.loadColumns(connection, query.getTableName()).getColumns());
		}
		properties.set("iteratorid", "JSON-" + ConfigLoader.createIteratorId(context, properties));
		// a local URI's wildcards and list are resolved into the files read
		if (FileUriUtils.isLocal(properties.getProperty("URI")))
			resolveUris(context, properties);
		execute(context, metadata, properties, this);
	}
}
