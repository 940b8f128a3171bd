package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class BufferedCursorTest {

	/** Rows held as a list per batch; the list is the batch's locator. */
	private static final class Batch extends AbstractResultSet {
		private List<?> rows;

		Batch(List<?> rows) {
			super(null, null);
			this.rows = rows;
		}

		@Override
		void bindValue(Object target) {
			rows = (List<?>) target;
			rowIndex = -1;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		protected Object fetchValue(int index) {
			return rows.get(rowIndex);
		}

		@Override
		public Object getLocator() {
			return rows;
		}

		@Override
		public void resetState(Object state) {
			super.resetState(state);
			rows = (List<?>) state;
		}
	}

	private static List<Integer> rowNumbers(BufferedCursor cursor) throws Exception {
		List<Integer> numbers = new ArrayList<>();
		while (cursor.next()) {
			numbers.add(cursor.getRow());
		}
		return numbers;
	}

	@Test
	void rowNumbersStayGlobalWhenRewoundBatchesOfDifferingSizesAreReadAgain() throws Exception {
		Iterator<List<String>> pages = List.of(List.of("d"), List.of("e", "f")).iterator();
		PageProvider source = new PageProvider() {
			public boolean hasNext() { return pages.hasNext(); }
			public Object next() { return pages.next(); }
			public void setNextPage(String nextPage) { }
			public String getNextPage() { return null; }
			public void close() { }
		};
		BufferedCursor cursor = new BufferedCursor(null, source, new Batch(List.of("a", "b", "c")));
		cursor.startBuffering(5);
		assertEquals(List.of(0, 1, 2, 3, 4, 5), rowNumbers(cursor));
		assertTrue(cursor.absolute(-1));
		assertEquals(List.of(0, 1, 2, 3, 4, 5), rowNumbers(cursor));
		assertTrue(cursor.absolute(4));
		assertEquals(4, cursor.getRow());
	}
}
