package LorbeVel;

import java.util.List;

/**
 * One page of the rows a pager reads, in the order the source gave them.
 */
class ResultPage {
	private final List<Parameters> rows;

	ResultPage(List<Parameters> rows) {
		this.rows = rows;
	}

	List<Parameters> getRows() {
		return this.rows;
	}

	/** The number of rows of the page. */
	int size() {
		return this.rows.size();
	}
}
