package LorbeVel;

/**
 * PostgreSQL's COPY table [(columns)] FROM 'file' [WITH options]: the table (its schema), the
 * columns read (a wildcard when none were listed), the file name and the option text as written.
 */
public class CopyStatement extends Node {
	private ColumnList columns;
	private String fileName;
	private String options;

	public CopyStatement(Expression table, ColumnList columns, String fileName, String options, BaseSqlTransformer context) {
		super(context);
		setSchema(table);
		this.columns = columns;
		this.fileName = fileName;
		this.options = options;
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
		visitor.visit(this);
	}

	@Override
	public Object clone() {
		CopyStatement copy = new CopyStatement(getSchema(), this.columns, this.fileName, this.options, getContext());
		copy.copyFrom(this);
		return copy;
	}
}
