package LorbeVel;

public class ColumnsFilter extends SqlTreeTransformer {
	@Override
	protected <T> ColumnList<T> rewriteList(ColumnList<T> source) throws Exception {
		// Outside the COLUMNS clause the base rewrite applies; inside it, non-Column items are
		// dropped before normalizing.
		if (this.currentClause != ClauseType.COLUMNS) 
			return super.rewriteList(source);
		ColumnList columns = new ColumnList();
		for (T item : source) {
			if (item instanceof Column) 
				columns.add((Column)item);
		}
		columns = new ColumnList(ResultBuilder.normalize((Column[]) columns.toArray(new Column[0])));
		ColumnList result = new ColumnList();
		for (Column c : (ColumnList<Column>)columns)
			result.add(c);
		return result;
	}
}
