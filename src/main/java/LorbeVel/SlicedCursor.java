package LorbeVel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class SlicedCursor implements ResultSet2
{
	public static boolean legacyFetch = false;
	public static int waitUnitMs = 1000;

	private SliceGroup head;
	private SliceGroup current;
	private ColumnSpec[] columns;
	private RowFilter rowFilter;

	public SlicedCursor(List<AbstractLoadStatement> slices, ExecutionHelper factory,
			ServiceContext2 session, int fetchMode,
			QueryPlanContext parent, boolean useDirect,
			RowFilter rowFilter, boolean useAsync, int maxSlices) throws Exception {
		this.rowFilter = rowFilter;
		int offset = 0;
		head = null;
		boolean metaCapable = session.getStore().getConnection().getFlag(ConnectionProperty2.SupportSchemaOnlyQuery, false);
		// Mode 2 is used only while the first slice is opened to read columns; after that the
		// caller's fetch mode applies.
		int effectiveFetch = useAsync && metaCapable ? 2 : fetchMode;
		SliceGroup curGroup = new SliceGroup(factory, session, effectiveFetch, parent, offset, useDirect, true, maxSlices);
		SliceGroup firstGroup = curGroup;

		for (int i = 0; i < slices.size(); i++) {
			AbstractLoadStatement slice = slices.get(i);

			// the group is full or already holds the metadata slice: chain a new group
			if (curGroup == head || !curGroup.addSlice(slice)) {
				offset += curGroup.sliceCount();
				curGroup = curGroup.setNext(new SliceGroup(factory, session,
						effectiveFetch, parent, offset, useDirect, false, maxSlices));
				curGroup.addSlice(slice);
				continue;

			}

			if (head == null && useAsync) {
				columns = curGroup.openColumns();
				if (columns != null) {
					this.head = curGroup;
					effectiveFetch = fetchMode;
					if (metaCapable) {
						// process the same slice again so it goes into a new group
						i--;
					}
					continue;
				} else {
					// no columns could be retrieved - start a fresh group
					offset += curGroup.sliceCount();
					curGroup = new SliceGroup(factory, session, effectiveFetch, parent, offset, useDirect, false, maxSlices);
					firstGroup = curGroup;
				}
			}
		}

		// With async off no group is opened during construction, so iteration starts at the first
		// group built; with async on and no columns found, head stays null and the cursor yields
		// no rows.
		if (head == null && !useAsync)
			head = firstGroup;
	}

	public boolean hasMoreResults() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Moves through groups until one returns a row; each exhausted group is closed before the
		// next is opened.
		do {
			if (current == null) return false;
			if (current.nextRow(rowFilter)) return true;
			if (!advanceSlice()) return false;
		} while (true);
	}

	@Override
	public boolean moveTo(int direction) throws Exception {
		// -1 rewinds to the first group that has rows; -2 only rewinds the row index inside the
		// current group.
		if (direction == -1) {
			if (openFirst()) {
				do {
					if (current != null && current.rowCount() > 0)
						return true;
				} while (advanceSlice());
			}
		} else if (direction == -2 && current != null) {
			return current.resetRowIndex();
		}
		return false;
	}

	@Override
	public void close() throws Exception {
		for (SliceGroup group = head; group != null; group = group.getNext()) {
			group.closeCursors();
		}
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return columns != null ? columns : (current != null ? current.columnsCache : null);
	}

	@Override
	public Object getObject(int columnIndex) throws Exception {
		return current.getValue(columnIndex);
	}

	public Object getObjectAt(int rowIndex, int columnIndex) throws Exception {
		return current.getValueAt(rowIndex,columnIndex);
	}

	@Override
	public int getColumnCount() {
		ColumnSpec[] cols = columns != null ? columns : (current != null ? current.columnsCache : null);
		return cols == null ? 0 : cols.length;
	}

	public int getFetchedCount() throws Exception {
		return current == null ? 0 : current.rowCount();
	}

	@Override
	public void setResultHandler(ResultHandler listener) {
		for (SliceGroup g = head; g != null; g = g.getNext()) {
			g.setListener(listener);
		}
	}

	public boolean openFirst() throws Exception {
		current = head;
		return head != null && head.startRows(rowFilter);
	}

	/**
	 * Column state is passed on before moving, so later groups reuse the first group's column mask
	 * and columns.
	 */
	public boolean advanceSlice() throws Exception{
		if (current != null) {
			current.closeCursors();
			current = current.propagateState();
		}
		return current != null && current.startRows(rowFilter);
	}

	/**
	 * Holds a list of slices and the cursors opened for them.
	 * The column state is propagated to the next group.
	 */
	static class SliceGroup {
		private List<AbstractLoadStatement> slices = new ArrayList<>();
		private List<Target> rows = new ArrayList<>();
		private List<ResultSet2> cursors = new ArrayList<>();
		private boolean finished;
		private int[] selectedColumns;
		private boolean needsMapping;
		private int rowIndex;
		private ResultSet2 pending;
		private int rowLimit;
		private ServiceContext2 session;
		private ExecutionHelper factory;
		private int fetchMode;
		private QueryPlanContext source;
		private int sliceOffset;
		private ColumnSpec[] columnsCache;
		private SliceGroup next;
		private ResultHandler listener;
		private boolean useDirect;
		private boolean ignoreErrors;
		private boolean streaming;
		private int maxSlices = 10;

		public SliceGroup(ExecutionHelper factory, ServiceContext2 session,
				int fetchMode, QueryPlanContext source, int sliceOffset, boolean useDirect, boolean needsMapping, int maxSlices) {
			this.finished = false;
			this.selectedColumns = null;
			// Overwritten by the parameter below; only the head group is created with mapping on.
			this.needsMapping = false;
			this.rowIndex = -1;
			this.rowLimit = Integer.MAX_VALUE;
			this.maxSlices = 10;
			this.session = session;
			this.factory = factory;
			this.fetchMode = fetchMode;
			this.source = source;
			this.sliceOffset = sliceOffset;
			this.useDirect = useDirect;
			this.needsMapping = needsMapping;
			this.maxSlices = maxSlices;
			ExecSettings settings = this.session.getLogger();
			if (settings != null) {
				this.streaming = settings.isParallel();
			}
			this.ignoreErrors = source.getSession().getSchemaInfo().getOptions().getIgnoreKeyNotFoundExceptions();
			this.next = null;
		}

		private void computeColumnMask(AbstractLoadStatement slice, ColumnSpec[] columns) throws Exception {
			// Runs at most once per group, since the flag is cleared at the end.
			if (!this.needsMapping) return;

			int count = 0;
			this.selectedColumns = new int[columns.length];
			for (int i = 0; i < columns.length; ++i) {
				if (columns[i].isFixedScale()) {
					this.selectedColumns[i] = 1;
					count++;
				}
			}
			if (count > 0) {
				int expectedCounts = 0;
				Expression expr = slice.getFrom();
				SettingsProvider2 store = this.session.getStore();
				// Walks the predicate chain to its leaves and counts fixed-scale columns there; if
				// the count differs from the result's fixed-scale columns, the mask is dropped and
				// whole rows are read.
				for (; expr != null; expr = expr.hasPredicate() ? expr.getPredicate().getTable() : null) {
					if (!expr.hasPredicate()) {
						ColumnSpec[] related = store.findColumns(expr.getPrefix(), expr.getSuffix(), expr.getName());
						for (ColumnSpec column : related) {
							if (column.isFixedScale()) {
								++expectedCounts;
							}
						}
					}
				}

				if (count != expectedCounts) {
					this.selectedColumns = null;
				}
			} else {
				this.selectedColumns = null;
			}
			needsMapping = false;
		}

		private ResultSet2 openSlice(AbstractLoadStatement slice, final int index) throws Exception {
			final StatementHandle parent = this.session.newConnection(source.getSession().getSchemaInfo(), new ExprParser(slice), null,
					source.getListener());
			parent.getAttributes().put("is_slice", true);
			ProcessListener tracer = ExecModel.getTracer(parent);
			
			return StatementExecutor2.execute(tracer, () -> {
				tracer.onElementIndexed(parent, OptimizationStep.SLICE_EXECUTION, index + sliceOffset);
				try {
					return this.useDirect
							? session.execute(parent, parent.getParameters(), fetchMode)
							: (legacyFetch
									? session.fetchRow(parent, fetchMode, false)
									: openCursor(parent));
				} catch (ODataException ex) {
					// With key-not-found errors ignored, a slice whose request fails gives no cursor and
					// is skipped by the callers.
					if (ExceptionWrapper.findCause(ex) != null && ignoreErrors) {
						return null;
					}
					throw ex;
				}
			});
		}

		private void recordColumns(AbstractLoadStatement slice, ResultSet2 cursor) throws Exception {
			if (cursor == null) {
				return;
			}

			cursor.setResultHandler(listener);
			if (this.columnsCache == null) {
				this.columnsCache = cursor.getColumns();
				computeColumnMask(slice, columnsCache);

				ProcessListener tracer = ExecModel.getTracer(source.getSession().getSchemaInfo());
				if (!(tracer instanceof NoOpListener)) {
					if (this.selectedColumns != null) {
						StringBuilder groupCols = new StringBuilder();
						for (int j = 0; j < columnsCache.length; j++) {
							if (this.columnsCache[j].isFixedScale()) {
								if (groupCols.length() > 0) {
									groupCols.append("|");
								}

								groupCols.append(columnsCache[j].getColumn());
							}
						}
						tracer.onRequest(QueryLogMessage.groupedByKey.append(groupCols.toString()), TraceLevel.INFO);
					} else {
						tracer.onRequest(QueryLogMessage.unknownKeyUnited, TraceLevel.WARNING);
					}
				}
			}
		}

		private boolean initRowLimit(ResultSet2 cursor) throws Exception {
			// Worked out from the first cursor with a row; a non-positive native limit falls back
			// to the configured fetch size.
			if (this.rowLimit == Integer.MAX_VALUE) {
				int nativeLimit = InListFilter.wrapResult(cursor);
				ExecSettings settings = session.getLogger();
				this.rowLimit = nativeLimit > 0 ? nativeLimit : (settings != null ? settings.getFetchSize() : Integer.MAX_VALUE);
			}
			return true;
		}

		private boolean fillRows(ResultSet2 cursor, RowFilter filter) throws Exception {
			Target target;
			while (cursor.next() && initRowLimit(cursor)) {
				if (this.selectedColumns != null) {
					target = filter.readColumns(cursor, this.selectedColumns);
					if (target == null) continue;
				} else {
					target = filter.readRow(cursor);
				}
				this.rows.add(target);
				// Stops at the row limit and leaves the cursor open so the next fetch continues
				// from the same cursor.
				if (this.rows.size() >= this.rowLimit) return true;
			}

			return false;
		}

		private boolean fetchRows(RowFilter filter) throws Exception {
			this.rows.clear();
			this.rowIndex = -1;
			// Cursors are drained in order; each exhausted one is closed and removed, and close
			// errors are ignored.
			while (this.cursors.size() > 0) {
				ResultSet2 cursor = this.cursors.get(0);
				if (fillRows(cursor, filter)) return true;
				try {
					cursor.close();
				} catch (Exception ignored) {}
				this.cursors.remove(0);
			}
			return this.rows.size() > 0;
		}

		private void openAllSlices() throws Exception {
			for (int i = 0; i < this.slices.size(); i++) {
				AbstractLoadStatement slice = this.slices.get(i);
				ResultSet2 cursor = openSlice(slice, i);
				if (cursor != null) {
					recordColumns(slice, cursor);
					this.cursors.add(cursor);
				}
			}
		}

		private void openSlicesConcurrently() throws Exception {
			TaskQueue queue = new TaskQueue();
			for (int i = 0; i < this.slices.size(); i++) {
				queue.start(new SliceTask(i, this.slices.get(i), this));
			}

			// Every task's result is collected before errors are reported, so all threads finish
			// and successful cursors are still recorded.
			List<Exception> errors = null;
			while (true) {
				try {
					SliceTask cst = queue.takeResult();
					if (cst == null) break;
					if (cst.getError() != null) {
						throw cst.getError();
					}
					ResultSet2 cursor = cst.getResult();
					if (cursor != null) {
						recordColumns(cst.getSlice(), cursor);
						this.cursors.add(cursor);
					}
				} catch (Exception ex) {
					if (errors == null) errors = new ArrayList<>();
					errors.add(ex);
				}
			}

			if (errors != null) {
				StringBuilder sb = new StringBuilder();
				for (Exception ex : errors) {
					String msg = ex.getMessage();
					sb.append(msg == null ? ex.toString() : msg).append("\n");
				}
				throw ExceptionWrapper.wrap(new DataSourceException(sb.toString()));
			}
		}

		private void prepareRows(final RowFilter filter) throws Exception {
			if (this.rows.size() > 0 || finished) return;
			ProcessListener tracer = ExecModel.getTracer(source.getSession().getSchemaInfo());
			StatementExecutor2.execute(tracer, () -> {
				tracer.onStatement(streaming ? OptimizationStep.SLICING_ASYNC : OptimizationStep.SLICING_SYNC);
				// The cursor opened while reading columns is reused, so the first slice is not run
				// twice.
				if (pending != null) {
					recordColumns(this.slices.get(0), pending);
					this.cursors.add(pending);
				} else {
					if (streaming) {
						try {
							source.getSession().resetTimer();
							openSlicesConcurrently();
						} finally {
							// Runs even when opening fails, with the slice count of this group.
							source.getSession().recordElapsed(this.slices.size());
						}
					} else {
						openAllSlices();
					}
				}
				return null;
			});

			// Once no rows are left, later calls skip reopening slices.
			finished = !fetchRows(filter);
		}

		private ResultSet2 openCursor(StatementHandle parent) throws Exception {
			ProcessListener tracer = ExecModel.getTracer(source.getSession().getSchemaInfo());
			tracer.onRequest(QueryLogMessage.pushingSliceToDriver, TraceLevel.ACTION);
			tracer.onEnd(parent);

			return this.factory.execute(parent, parent.getParameters(), fetchMode);
		}

		public ColumnSpec[] openColumns() throws Exception {
			ProcessListener tracer = ExecModel.getTracer(source.getSession().getSchemaInfo());
			tracer.onRequest(QueryLogMessage.slicesMetadataInit, TraceLevel.ACTION);
			pending = openSlice(this.slices.get(0), 0);
			return pending == null ? null : pending.getColumns();
		}

		public SliceGroup setNext(SliceGroup group) {
			this.next = group;
			return this.next;
		}

		public SliceGroup getNext() {
			return this.next;
		}

		public boolean addSlice(AbstractLoadStatement load) {
			// A non-positive limit means the group has no size cap.
			if (maxSlices > 0 && this.slices.size() >= maxSlices) return false;
			this.slices.add(load);
			return true;
		}

		public boolean resetRowIndex() {
			this.rowIndex = -1;
			return true;
		}

		public boolean startRows(RowFilter filter) throws Exception {
			prepareRows(filter);
			this.rowIndex = -1;
			return true;
		}

		public boolean nextRow(RowFilter filter) throws Exception {
			if (rowIndex + 1 < this.rows.size()) {
				rowIndex++;
				return true;
			}
			// Loads the next batch when the buffer is used up, then takes its first row.
			return fetchRows(filter) && nextRow(filter);
		}

		public void closeCursors() throws Exception {
			for (ResultSet2 cursor : this.cursors) {
				try {
					if (cursor != null) cursor.close();
				} catch (Exception ignored) { }
			}

			this.rows.clear();
		}

		public void setListener(ResultHandler listener) {
			this.listener = listener;
		}

		public Object getValue(int columnIndex) throws Exception {
			// Reads by the current row index only; rowIndex -1 before the first next() is not
			// guarded here.
			return this.rowIndex < this.rows.size() ?
					this.rows.get(this.rowIndex).getValue(columnIndex).getValue() : null;
		}

		public Object getValueAt(int rowIndex, int columnIndex) throws Exception {
			return rowIndex >= 0 && rowIndex < this.rows.size() ?
					this.rows.get(rowIndex).getValue(columnIndex).getValue() : null;
		}

		public int rowCount() throws Exception {
			return this.rows.size();
		}

		public SliceGroup propagateState() {
			if (this.next != null) {
				this.next.selectedColumns = this.selectedColumns;
				this.next.columnsCache = this.columnsCache;
			}
			return this.next;
		}

		public int sliceCount() {
			return this.slices.size();
		}

		static class TaskQueue {
			private Object lock = new Object();
			private int count = 0;
			private Queue<SliceTask> queue = new LinkedList<SliceTask>();

			private TaskQueue() {}

			private static void waitOn(Object lock, int seconds) throws InterruptedException {
				try {
					lock.wait(seconds * SlicedCursor.waitUnitMs);
				} catch (InterruptedException e) {
					ErrorLogger.log(e);
				}
			}

			private static void notifyOn(Object lock) {
				lock.notify();
			}

			public void start(SliceTask task) throws InterruptedException {
				task.setQueue(this);
				Thread thread = new Thread(task);
				synchronized (this.lock) { count++; }
				thread.start();
			}

			public SliceTask takeResult() throws Exception {
				synchronized (this.lock) {
					// Count tracks tasks not yet taken, so the loop ends after one result per
					// started task.
					if (count <= 0) return null;
					try {
						while (queue.size() == 0) {
							// Waits one unit at a time and checks the queue again, so a missed
							// notify only adds delay.
							waitOn(this.lock, 1);
						}
						return queue.poll();
					} finally {
						count--;
					}
				}
			}

			public void putResult(SliceTask task) {
				synchronized (this.lock) {
					this.queue.add(task);
					notifyOn(this.lock);
				}
			}
		}

		class SliceTask implements Runnable
		{
			private int index;
			private AbstractLoadStatement slice;
			private ResultSet2 result = null;
			private Exception error = null;
			private SliceGroup owner;
			private TaskQueue queue;

			public SliceTask(int index, AbstractLoadStatement slice, SliceGroup owner) {
				this.index = index;
				this.slice = slice;
				this.owner = owner;
			}

			@Override
			public void run() {
				try {
					this.result = owner.openSlice(this.slice, this.index);
				} catch (Exception e) {
					this.error = e;
				}
				// Always posted, even on failure, so takeResult never waits for a task that will
				// not report.
				this.queue.putResult(this);
			}

			public Exception getError() {
				return this.error;
			}

			public AbstractLoadStatement getSlice() {
				return this.slice;
			}

			public ResultSet2 getResult() {
				return this.result;
			}

			public void setQueue(TaskQueue queue) {
				this.queue = queue;
			}
		}
	}
}
