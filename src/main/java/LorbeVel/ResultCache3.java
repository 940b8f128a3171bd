package LorbeVel;

import java.util.Comparator;

public class ResultCache3 implements SortContext {
	private final ResultCodec store;
	private final SortRunStore encryptor;
	private final Comparator<Row> comparator;
	private final CancelFlag listener;
	private final int threshold;

	public ResultCache3(final QueryContext3 collation, final String tempDir, final int memoryThreshold,
			final boolean encryptSpills, final CancelFlag cancelListener) {
		this.store = new ValueCodec();
		// A fresh random 32-byte key per cache is made only when spills are to be encrypted;
		// otherwise the sorter gets null.
		final byte[] key = encryptSpills ? MetadataService.randomBytes(32) : null;
		this.encryptor = new ExternalSorter(tempDir, key);
		this.comparator = new RowComparator(collation);
		this.listener = cancelListener;
		this.threshold = memoryThreshold;
	}

	@Override
	public ResultCodec getStore() {
		return this.store;
	}

	@Override
	public SortRunStore getEncryptor() {
		return this.encryptor;
	}

	@Override
	public Comparator<Row> getComparator() {
		return this.comparator;
	}

	@Override
	public CancelFlag getListener() {
		return this.listener;
	}

	@Override
	public int getThreshold() {
		return this.threshold;
	}

	@Override
	public boolean isAboveThreshold(final int rowCount) {
		// Inclusive: with a threshold of 1000, 1000 rows already count as above it.
		return rowCount >= this.threshold;
	}

	@Override
	public void flush() {
	}

	static class RowComparator implements Comparator {
		private final QueryContext3 collation;

		public RowComparator(final QueryContext3 collation) {
			this.collation = collation;
		}

		public int compareRows(final Row a, final Row b) {
			if (a == null) {
				// A null row sorts before any non-null row. MIN_VALUE + 1, unlike MIN_VALUE, can
				// be negated without overflow. A null b with a non-null a is left to compareTo.
				return (b == null) ? 0 : Integer.MIN_VALUE + 1;
			}
			return a.compareTo(b, this.collation);
		}

		@Override
		public int compare(final Object a, final Object b) {
			return this.compareRows((Row) a, (Row) b);
		}
	}
}
