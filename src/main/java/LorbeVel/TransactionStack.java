package LorbeVel;

import java.util.Vector;

public class TransactionStack {

	// Transaction stack implementation
	private Vector<PathSelector> stack = null;
	/**
	 * top always equals the stack size minus one; -1 means empty.
	 */
	private int top = -1;
	private boolean autoCommit = true;

	public TransactionStack() {
		this.stack = new Vector<PathSelector>();
		this.top = -1;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public boolean isEmpty() {
		if (this.top < 0) {
			return true;
		} else {
			return false;
		}
	}

	public int depth() {
		return this.top + 1;
	}

	public void begin(String prefix) {
		// Each new entry takes the auto-commit setting in force when it begins.
		this.stack.add(new PathSelector(prefix, this.autoCommit));
		this.top++;
	}

	public void commit()
			throws ODataException {
		// Finishes the top entry before removing it; on an empty stack get(-1) throws.
		this.stack.get(this.top).close();
		this.stack.remove(this.top);
		this.top--;
	}

	public boolean isTopActive() {
		if (this.top < 0) {
			return false;
		}

		PathSelector top = this.stack.get(this.top);
		return !top.isEmpty();
	}

	public boolean containsName(String name) {
		for (int i = 0; i <= this.top; i ++) {
			// Names are compared exactly, with case, from the bottom entry to the top.
			if ( this.stack.get(i).getPrefix().equals(name) ) {
				return true;
			}
		}
		return false;
	}

	public String topName() {
		return this.stack.get(this.top).getPrefix();
	}

	public String topDescription() {
		return this.stack.get(this.top).toString();
	}

	public void appendAt(String value, int index)
			throws ODataException {
		PathSelector list = this.stack.get(index);
		list.add(value);
	}

	public void appendAll(String value)
			throws ODataException {
		// These broadcast methods apply the change to every open entry, bottom to top.
		for (int i = 0; i <= this.top; i ++) {
			PathSelector list = this.stack.get(i);
			list.add(value);
		}
	}

	public void closeAll()
			throws ODataException {
		for (int i = 0; i <= this.top; i ++) {
			PathSelector list = this.stack.get(i);
			list.moveNext();
		}
	}

	public void setAllValues(String prefix, String value)
			throws ODataException {
		for (int i = 0; i <= this.top; i++) {
			PathSelector list = this.stack.get(i);
			list.setValue(prefix, value);
		}
	}

	public void setValueAt(String prefix, String value, int index)
			throws ODataException {
		PathSelector list = this.stack.get(index);
			list.setValue(prefix, value);
	}

	public void removeAllNamed(String value)
			throws ODataException {
		for (int i = 0; i <= this.top; i ++) {
			PathSelector list = this.stack.get(i);
			list.remove(value);
		}
	}
}
