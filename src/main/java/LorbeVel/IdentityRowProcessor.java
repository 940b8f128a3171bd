package LorbeVel;

/**
 * Passes each row through without change.
 */
public class IdentityRowProcessor extends WindowFunctionBase {

	public IdentityRowProcessor(FunctionCall ctx, ColumnSpec col, QueryContext3 query) {
		super(ctx, col, query);
	}

	@Override
	protected ValueBase valueAt(Target aggValues, int colNum, boolean forFinish) {
		return aggValues.size() > colNum ? (ValueBase) aggValues.getValue(colNum) : new ObjectWrapper(null);
	}

	@Override
	protected Row finish(ValueBase base, Row parents) throws Exception {
		return base;
	}

	@Override
	public int getKind() {
		return getColumn() == null ? java.sql.Types.VARCHAR : getColumn().getDataType();
	}

}
