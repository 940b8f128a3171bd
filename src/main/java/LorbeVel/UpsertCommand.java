package LorbeVel;

/**
 * An UPSERT statement: like INSERT, the target table with its columns and either rows of values or
 * the query whose rows are written, each row inserted or, when its key is there, updated.
 */
public class UpsertCommand extends InsertStatement {

	public UpsertCommand(BaseSqlTransformer context) {
		super(context);
		this.keyword = "UPSERT";
	}

	/** Parses UPSERT INTO table [(columns)] VALUES (...)[, (...)] or UPSERT INTO table [(columns)] SELECT ..., as INSERT reads it. */
	public UpsertCommand(ConnectionWrapper3 source, BaseSqlTransformer context) throws Exception {
		super(source, context);
		this.keyword = "UPSERT";
	}

	public void setColumns(ColumnList<Column> columns) {
		setSources(columns);
	}

	/** The query whose rows are written, or null when the rows are given as values. */
	public AbstractLoadStatement getSelect() {
		return getSource();
	}

	@Override
	public Object clone() {
		UpsertCommand copy = new UpsertCommand(null);
		copy.copyFrom(this);
		return copy;
	}
}
