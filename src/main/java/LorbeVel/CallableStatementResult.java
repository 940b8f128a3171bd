package LorbeVel;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Wraps one executed CallableStatement. It walks the statement's result sets and update counts,
 * and reads OUT parameters at the point chosen by the options mode.
 */
public class CallableStatementResult implements ResultSet2, MultipleResults, OutputParameters {
	protected CallableStatement statement = null;
	private QueryOptions options;
	private QueryResultSet resultSet = null;
	private int updateCount = -1;
	private AbstractRealDbDataAccess connection;
	private boolean useCache = true;
	private Parameter2[] columns;
	private ConverterRegistry typeConverter = null;
	private HashMap<String, Object> outputValues;

	public CallableStatementResult(CallableStatement statement, ParamList parameters, AbstractRealDbDataAccess connection) throws Exception {
		this.statement = statement;
		this.connection = connection;
		this.options = connection.getSettings();
		int updateCount = 1;
		int tempWait = -1;
		ResultSet tempSet = null;
		// The call runs here, so constructing this object executes the statement. The first result
		// is either a result set or an update count, never both.
		boolean isSet = statement.execute();
		if (isSet) {
			tempSet = statement.getResultSet();
		}
		else {
			tempWait = statement.getUpdateCount();
		}
		if (isSet) {
			this.resultSet = new QueryResultSet(null, tempSet, -1, this.connection);
			resultSet.setActive(this.useCache);
		}
		else {
			this.updateCount = tempWait;
		}
		// Only parameters with a nonzero direction become columns, and each keeps its 1-based
		// position in the full parameter list.
		this.columns = buildColumns(parameters);
		if (connection != null && connection.dataConnection instanceof HashtableConfiguration) {
			this.typeConverter = ((HashtableConfiguration) connection.dataConnection).getOutputConverters();
		}
		else {
			this.typeConverter = ConverterRegistry.Defaults.create();
		}
		// In MODE_NONE, outputValues stays null and getValueByName and getReturnValue read OUT
		// parameters straight from the statement.
		if (this.options.mode == QueryOptions.MODE_NONE) {
			return;
		}
		this.outputValues = new HashMap<String, Object>(10);
		// MODE_READ captures OUT parameters at once, before any further result is fetched.
		if (this.options.mode == QueryOptions.MODE_READ && this.columns.length > 0) {
			for (Parameter2 p : columns) {
				this.outputValues.put(p.getName(), this.connection.getOutParam(this.statement, p.getIndex()));
			}
		}
	}

	@Override
	public boolean next() throws Exception {
		try {
			if (this.resultSet == null) {
				return false;
			}
			return this.resultSet.next();
		}
		catch (Exception ex) {
			throw new ODataException("RealMultipleResultSet", ErrorFormat.format(ex));
		}
	}

	@Override
	public boolean previous() throws Exception {
		try {
			if (this.resultSet == null) {
				return false;
			}
			return this.resultSet.previous();
		}
		catch (Exception ex) {
			throw new ODataException("RealMultipleResultSet", ErrorFormat.format(ex));
		}
	}

	@Override
	public boolean absolute(int position) throws Exception {
		try {
			if (this.resultSet == null) {
				return false;
			}
			return this.resultSet.absolute(position);
		}
		catch (Exception ex) {
			throw new ODataException("RealMultipleResultSet", ErrorFormat.format(ex));
		}
	}

	public void closeStatement() throws Exception {
		if (this.resultSet != null) {
			this.resultSet.close();
		}
		if (this.statement != null) {
			try {
				this.statement.close();
			}
			catch (Exception ex) {
			}
		}
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		try {
			if (this.resultSet == null) {
				return null;
			}
			return this.resultSet.getColumns();
		}
		catch (Exception ex) {
			throw new ODataException("RealMultipleResultSet", ErrorFormat.format(ex));
		}
	}

	public Object getRawValue(int columnIndex) throws Exception {
		return this.resultSet.getObject(columnIndex);
	}

	@Override
	public Object getValue(int row, int columnIndex) throws Exception {
		return this.resultSet.readTypedValue(row, columnIndex);
	}

	@Override
	public int getColumnCount() {
		if (this.resultSet != null) {
			return this.resultSet.getColumnCount();
		}
		else {
			return 0;
		}
	}

	@Override
	public int getUpdateCount() throws Exception {
		if (this.resultSet != null) {
			return this.resultSet.getUpdateCount();
		}
		else {
			return this.updateCount;
		}
	}

	public void setListener(ResultHandler listener) {
	}

	@Override
	public boolean moveToNextResult() throws Exception {
		// MODE_WRITE captures OUT parameters on the first move, before getMoreResults runs. The
		// empty-map check keeps this to once.
		if (this.options.mode == QueryOptions.MODE_WRITE && this.columns.length > 0 && this.outputValues.size() == 0) {
			for (Parameter2 p : this.columns) {
				this.outputValues.put(p.getName(), this.connection.getOutParam(this.statement, p.getIndex()));
			}
		}
		// Except in MODE_ALL, the current set is closed before moving on.
		if (this.options.mode != QueryOptions.MODE_ALL && this.resultSet != null) {
			this.resultSet.close();
		}
		if (this.statement.getMoreResults()) {
			this.resultSet = new QueryResultSet(null, this.statement.getResultSet(), -1, this.connection);
			resultSet.setActive(this.useCache);
		}
		else {
			this.resultSet = null;
			// MODE_ADMIN and MODE_ALL read OUT parameters only once no result set remains. Each
			// time this branch runs, it overwrites the values by name.
			if ( (this.options.mode == QueryOptions.MODE_ADMIN || this.options.mode == QueryOptions.MODE_ALL) &&
				this.columns.length > 0) {
				for (Parameter2 p : this.columns) {
					this.outputValues.put(p.getName(), this.connection.getOutParam(this.statement, p.getIndex()));
				}
			}
		}
		int updateCount = this.statement.getUpdateCount();
		// An update count also returns true, so callers loop until there is neither a set nor a
		// count (-1).
		if (this.resultSet == null && updateCount > -1) {
			this.updateCount = updateCount;
			return true;
		}
		return this.resultSet != null;
	}

	@Override
	public boolean hasResultSet() {
		if (this.resultSet != null && this.resultSet instanceof ResultSet2) {
			return true;
		}
		return false;
	}

	@Override
	public Parameter2[] getParameters() {
		return this.columns;
	}

	@Override
	public Object getValueByName(String name, int valueTypeCode) throws Exception {
		Object returnValue = null;
		if (this.options.mode == QueryOptions.MODE_NONE) {
			for (int i = 0; i < this.columns.length; i++) {
				// This path matches names with StringUtils.textEquals, while the cached path below
				// is an exact HashMap key lookup.
				if (StringUtils.textEquals(name, columns[i].getName())) {
					returnValue = this.connection.getOutParam(this.statement, columns[i].getIndex());
					break;
				}
			}
		}
		else {
			returnValue = this.outputValues.get(name);
		}
		return convertValue(returnValue, valueTypeCode);
	}

	@Override
	public Object getReturnValue(int valueTypeCode) throws Exception {
		Object returnValue = null;
		if (this.options.mode != QueryOptions.MODE_NONE) {
			for (int i = 0; i < this.columns.length; i++) {
				// Direction 3 marks the return value, and the first such column wins.
				if (this.columns[i].getDirection() == 3) {
					returnValue = this.outputValues.get(columns[i].getName());
					break;
				}
			}
		}
		else if (this.columns.length > 0 && this.columns[0].getDirection() == 3) {
			// Without cached values, the return value is read from statement index 1, and only
			// when the first column has direction 3.
			returnValue = this.connection.getOutParam(this.statement, 1);
		}
		return convertValue(returnValue, valueTypeCode);
	}

	private Parameter2[] buildColumns(ParamList parameters) {
		List<Parameter2> tempColumns = new ArrayList<Parameter2>();
		if (parameters != null) {
			Param param;
			for (int i = 0; i < parameters.size(); i++) {
				param = parameters.get(i);
				if (param.getDirection() == 0) {
					continue;
				}
				String name = param.getName();
				int type = param.getType();
				// i + 1 keeps the statement's 1-based position when input-only entries are
				// skipped. For example, directions [0, 2] give one column with index 2. Precision
				// and length are fixed at 2000.
				tempColumns.add(new Parameter2(i + 1, name, null, null, null, name, param.getDirection(), type, 2000, 2000, TypeLimits.scaleOf(type, 2000),
					true, false, AbstractRealDbDataAccess.getTypeNameOf(type), null, null));
			}
		}
		Parameter2[] returnValue;
		if (tempColumns.size() > 0) {
			returnValue = tempColumns.toArray(new Parameter2[tempColumns.size()]);
		}
		else {
			returnValue = new Parameter2[0];
		}
		return returnValue;
	}

	protected Object convertValue(Object value, int valueTypeCode) throws Exception {
		// Dates are wrapped first, so both the text conversion and the typed conversion see a
		// DateTimeValue.
		if (value instanceof Date) {
			value = new DateTimeValue((Date) value);
		}
		if (valueTypeCode == Types.VARCHAR || valueTypeCode == Types.CHAR) {
			return this.typeConverter.toText(value);
		}
		else if (valueTypeCode == -99) {
			return value;
		}
		return this.typeConverter.convert(this.typeConverter.toText(value), valueTypeCode, TypeLimits.scaleOf(valueTypeCode, 2000));
	}
}
