package LorbeVel;

import java.util.Hashtable;
import java.util.List;

/**
 * A cursor holding a status and, once set, the unsupported items (primary), extra values
 * (secondary) and items by clause (tertiary).
 */
class EmptyCursor implements Cursor {
	private CompletionStatus status;
	private List<Object> items;
	private Hashtable<Object, Object> values;
	private Hashtable<ClauseType, List<Object>> clauses;

	public EmptyCursor(CompletionStatus status) {
		this.status = status;
	}

	@Override
	public CompletionStatus getState() {
		return this.status;
	}

	public void setStatus(CompletionStatus status) {
		this.status = status;
	}

	private static int rank(CompletionStatus status) {
		if (status == CompletionStatus.None) {
			return 0;
		}
		return status == CompletionStatus.Partial ? 1 : 2;
	}

	/** Lowers the status to the given one; None is below Partial, which is below Complete. */
	public void applyStatus(CompletionStatus status) {
		if (rank(status) < rank(this.status)) {
			this.status = status;
		}
	}

	@Override
	public List<Object> getItems() {
		return this.items;
	}

	public void setItems(List<Object> items) {
		this.items = items;
	}

	@Override
	public Hashtable<Object, Object> getValues() {
		return this.values;
	}

	public void setExtra(Hashtable<Object, Object> values) {
		this.values = values;
	}

	@Override
	public Hashtable<ClauseType, List<Object>> getClauses() {
		return this.clauses;
	}

	public void setClauses(Hashtable<ClauseType, List<Object>> clauses) {
		this.clauses = clauses;
	}

	public List<Object> getPrimary() {
		return getItems();
	}

	public void setPrimary(List<Object> items) {
		setItems(items);
	}

	public Hashtable<Object, Object> getSecondary() {
		return getValues();
	}

	public void setSecondary(Hashtable<Object, Object> values) {
		setExtra(values);
	}

	public Hashtable<ClauseType, List<Object>> getTertiary() {
		return getClauses();
	}

	public void setTertiary(Hashtable<ClauseType, List<Object>> clauses) {
		setClauses(clauses);
	}
}
