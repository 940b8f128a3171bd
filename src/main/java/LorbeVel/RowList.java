package LorbeVel;

/**
 * Item list that also carries a numeric id; groups of query nodes use the id to order
 * themselves.
 */
public class RowList<T> extends ColumnList<T> {
	private static final long serialVersionUID = 1L;
	private int id;

	public RowList() {
	}

	public RowList(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
