package LorbeVel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Query select adapter for a single windowed expression.
 */
class WindowedSelect extends FunctionTerm implements OrderContext {
    /**
     * Shared sentinel: a cache table entry holding this instance means the partition rows are not
     * built yet, so it is compared by identity, not by content.
     */
    static final IndexedRowMap<RowGroup, Target> emptyCache = new IndexedRowMap<RowGroup, Target>(null);
    /**
     * Shared sentinel for the order index, compared by identity in the same way as the empty
     * partition cache.
     */
    static final OrderedValueMap<SortKey, Target> emptyIndex = new OrderedValueMap<SortKey, Target>(null);

    /**
     * Rows grouped by partition key.
     */
    private IndexedRowMap<RowGroup, Target> cache;
    /**
     * The window order by expression.
     */
    private QueryNode orderBy;
    /**
     * Rows indexed by their order by key.
     */
    private OrderedValueMap<SortKey, Target> rowIndex;
    /**
     * The order by key string.
     */
    private String orderKey;
    /**
     * The partition by key string.
     */
    private String partitionKey;
    /**
     * The partition by expression.
     */
    private QueryNode partitionBy;
    /**
     * Row holding the running value when there is neither partition nor order.
     */
    private Target currentRow;
    /**
     * Rows in read order of a function that streams (canStream) with neither partition nor order.
     */
    private final List<Target> readRows = new ArrayList<Target>();
    /**
     * Row supplying the current window values.
     */
    private Target windowRows;
    /**
     * Whether the current row starts a new partition.
     */
    private boolean ordered;
    /**
     * Value offset in the window row and the row length.
     */
    private int rowOffset, windowSize;
    /**
     * Frame information.
     */
    private int startIndex, endIndex, frameWidth;
    /**
     * Result buffer while the result is built.
     */
    private ResultBuffer currentResult;
    /**
     * Frame object.
     */
    private WindowFrame frame;
    /**
     * Options
     */
    private Hashtable<String, Object> options;
    /**
     * Partition by indicator
     */
    private boolean hasPartitionNames;
    /**
     * Ranking function names that always use the buffered window.
     */
    private static HashSet<String> frameTypeNames;

    static {
        // Functions listed here make canStream return true whatever frame is given.
        frameTypeNames = new HashSet<String>();
        frameTypeNames.add(AggregateFunction.NTILE_NAME.toUpperCase());
        frameTypeNames.add(AggregateFunction.ROW_NUMBER_NAME.toUpperCase());
        frameTypeNames.add(AggregateFunction.RANK_NAME.toUpperCase());
        frameTypeNames.add(AggregateFunction.DENSE_RANK_NAME.toUpperCase());
        frameTypeNames.add(AggregateFunction.PERCENT_RANK_NAME.toUpperCase());
        frameTypeNames.add(AggregateFunction.LAG_NAME.toUpperCase());
    }

    /**
     * Create a new windowed select expression object.
     */
    public WindowedSelect(FunctionExpression win, WindowFrameSpec fr, QueryNode parent) throws Exception {
        super(win, parent);
        // Empty keys until prepare assigns them, so the cache tables are never looked up with a
        // null key.
        orderKey = partitionKey = "";
        frame = new WindowFrame(fr, this);
        hasPartitionNames = (win.getDefaultValue().getPartitionItems() != null && !win.getDefaultValue().getPartitionItems().isEmpty());
        // A window function with no arguments gets a placeholder argument so later code always has
        // at least one argument.
        if (win.getArguments() == null || win.getArguments().size() == 0) {
            addArgument(null, new BaseStatement(new Literal(SqlValue.nullValue()), this, ""));
        }
        // Options stay null unless the expression ignores nulls, so callers of getOptions must
        // handle null.
        if (win.ignoresNulls()) {
            options = new Hashtable<>();
            options.put("ignore_nulls", true);
        }
    }

    private static void setValue(Target row, int idx, Row value) {
        row.set(idx, value);
    }

    /**
     * Signal processing of a new window.
     *
     * @param first indicates the first row in a new partition
     * @param offset the partition offset in the result
     */
    private void initWindow(Target cur, Target prev, int size, boolean first, int offset, int row) throws Exception {
        // Binds the previous row before the window fields change, then computes with no target so
        // values are read from windowRows.
        bindRow(prev, false);
        windowRows = cur;
        frameWidth = size;
        ordered = first;
        startIndex = offset;
        endIndex = row;
        computeValue(null);
    }

    @Override
    public List<QueryNode> listOutputColumns(List<QueryNode> result) {
        if (result == null) {
            result = new ArrayList();
        }
        // This term goes first and the plain columns follow in order; order by and partition by
        // terms are left out.
        result.add(0, this);
        int pos = 1;
        for (QueryNode col : getExpressions()) {
            if (col instanceof ExpressionGroup) {
                continue;
            }
            result.add(pos++, col);
        }
        return result;
    }

    @Override
    public Row computeRow(Target target, Target source, int rowLen) throws Exception {
        // Stores the row length before binding the source, so getWindowSize reports it while the
        // value is computed.
        windowSize = rowLen;
        setBufferSize(rowLen);
        bindRow(source, true);
        return computeValue(target);
    }

    @Override
    protected int getWindowSize() {
        return windowSize;
    }

    /**
     * Create a window running operator for the specified select list term.
     */
    @Override
    protected WindowFunctionBase createWindowOperation(Clause col, QueryContext3 context) throws Exception {
        // Only the ranking functions take the column here; the base operation takes an aggregate's
        // own, and COUNT(*) has none. The function name is compared ignoring case; any name not
        // listed falls through to the base operation.
        ColumnSpec agg = frameTypeNames.contains(getFunctionName().toUpperCase()) ? col.getRange(-1, 0) : null;
        if (QueryUtils.equalsIgnoreCase(getFunctionName(), AggregateFunction.RANK_NAME)) {
            return new ProviderState(this, agg, context, false);
        } else if (QueryUtils.equalsIgnoreCase(getFunctionName(), AggregateFunction.DENSE_RANK_NAME)) {
            return new ProviderState(this, agg, context, true);
        } else if (QueryUtils.equalsIgnoreCase(getFunctionName(), AggregateFunction.ROW_NUMBER_NAME)) {
            return new RowNumberOperation(this, agg, context);
        } else if (QueryUtils.equalsIgnoreCase(getFunctionName(), AggregateFunction.NTILE_NAME)) {
            return new NtileOperation(this, agg, context);
        } else if (QueryUtils.equalsIgnoreCase(getFunctionName(), AggregateFunction.PERCENT_RANK_NAME)) {
            return new NthValueFunction(this, agg, context);
        } else if (QueryUtils.equalsIgnoreCase(getFunctionName(), AggregateFunction.LAG_NAME)) {
            return new LagOperation(this, agg, context);
        } else {
            return super.createWindowOperation(col, context);
        }
    }

    @Override
    public boolean isRebuildNeeded(Hashtable<String, IndexedRowMap<RowGroup, Target>> partitionCache, Hashtable<String, OrderedValueMap<SortKey, Target>> orderCache) {
        // Without a partition the rebuild flag starts true, and the order cache alone decides the
        // result.
        boolean rebuild = partitionBy == null;
        if (partitionBy != null) {
            if (partitionCache.containsKey(partitionKey)) {
                IndexedRowMap<RowGroup, Target> cc = partitionCache.get(partitionKey);
                // A filled partition cache is reused; with no order by nothing needs rebuilding,
                // so this returns false at once.
                if (cc != emptyCache) {
                    if (orderBy == null) {
                        return false;
                    }
                    cache = cc;
                    rebuild = true;
                }
            }
        }
        if (orderBy != null) {
            if (orderCache.containsKey(orderKey)) {
                OrderedValueMap<SortKey, Target> oc = orderCache.get(orderKey);
                if (oc != emptyIndex) {
                    rowIndex = oc;
                    return rebuild;
                }
            }
        }
        // Reached when there is no order by, or the order index is missing or still the sentinel.
        return false;
    }

    @Override
    public void processRow(Target row, int bufNo, Hashtable<String, IndexedRowMap<RowGroup, Target>> partitionCache, Hashtable<String, OrderedValueMap<SortKey, Target>> orderCache) throws Exception {
        // With neither partition nor order, every row of an aggregate under the default frame
        // shares the first row's running value, and that value is copied into each row; a ranking
        // function, or an aggregate over another frame, keeps the rows in read order for buildResult.
        if (partitionBy == null && orderBy == null && canStream()) {
            readRows.add(row);
        } else if (partitionBy == null && orderBy == null) {
            initialize();
            if (currentRow == null) {
                currentRow = row;
            }
            initWindow(row, currentRow, 0, false, 0, bufNo);
            setValue(row, getResultIndex(), currentRow.getValue(getResultIndex()));
        } else {
            if (partitionBy != null) {
                boolean isOrdered = orderBy == null;
                // True when no shared cache exists for this key or it is still the sentinel, so
                // this term must fill the partition itself.
                boolean hasPartitionRows = !partitionCache.containsKey(partitionKey) || partitionCache.get(partitionKey) == emptyCache;
                if (isOrdered || hasPartitionRows) {
                    initialize();
                    RowGroup wk = (RowGroup) partitionBy.evaluateOn(row);
                    wk.setLookupMode(true);
                    Target old = cache.get(wk);
                    if (old == null) {
                        // The first row of a partition becomes its holder; its count starts at 0
                        // and is raised to 1 below.
                        ((ValueRow) row).setCount(0);
                        cache.put(wk, row);
                        if (isOrdered) {
                            initWindow(row, row, 0, true, 0, bufNo);
                        }
                        old = row;
                    } else if (isOrdered) {
                        initWindow(row, old, 0, false, 0, bufNo);
                        setValue(row, getResultIndex(), old.getValue(getResultIndex()));
                    }
                    // The holder row counts the partition's rows; processPartition later reads
                    // this count as the partition size.
                    ((ValueRow) old).setCount(((ValueRow) old).getCount() + 1);
                }
            }
            if (orderBy != null) {
                // Rows are indexed only when no shared order index for this key has been filled.
                boolean hasOrderRows = !orderCache.containsKey(orderKey) || orderCache.get(orderKey) == emptyIndex;
                if (hasOrderRows) {
                    SortKey wk = (SortKey) orderBy.evaluateOn(row);
                    // Lookup mode is off while storing, so the stored key keeps its own values.
                    wk.setLookupMode(false);
                    rowIndex.put(wk, row);
                }
            }
        }
    }

    @Override
    public ResultBuffer buildResult(QueryContext3 context, int bufNo, Hashtable<String, IndexedRowMap<RowGroup, Target>> partitionCache, Hashtable<String, OrderedValueMap<SortKey, Target>> orderCache) throws Exception {
        initialize();
        // A key missing from the table means this term's cache is private and is cleared when
        // done; a present key publishes the cache for other terms.
        boolean unpartitioned = !partitionCache.containsKey(partitionKey);
        if (!unpartitioned) {
            partitionCache.put(partitionKey, cache);
        }
        if (!readRows.isEmpty()) {
            // The rows are one group of peers in read order, as if ordered by nothing: the first
            // row starts it (flag 1) and the others follow it (flag 0); in ROWS mode every row is
            // its own group (flag 1), so a ROWS frame moves over the rows.
            List<Integer> flags = new ArrayList<Integer>();
            for (Target r : readRows) {
                flags.add(flags.isEmpty() || frame.isRowsMode() ? 1 : 0);
            }
            windowSize = 0;
            processPartition(!needsBuffering(), false, null, readRows, new ResultBuffer(), 0, readRows.size(), flags, null, context, bufNo);
            windowSize = getResultIndex();
            readRows.clear();
            return null;
        }
        if (orderBy != null) {
            boolean unordered = !orderCache.containsKey(orderKey);
            if (!unordered) {
                orderCache.put(orderKey, rowIndex);
            }
            // Window size is 0 while partitions are processed and becomes the result index
            // afterwards.
            windowSize = 0;
            currentResult = new ResultBuffer();
            // Buffered functions first record peer flags in a list, which the nested run then
            // reads back instead of comparing keys.
            processPartition(!needsBuffering(), true, rowIndex.keys(), rowIndex.values(), currentResult, 0, rowIndex.keys().size(), needsBuffering() ? new ArrayList() : null, partitionBy, context, bufNo);
            windowSize = getResultIndex();
            currentResult.addLimited(rowIndex.values(), bufNo);
            if (unordered) {
                rowIndex.clear();
            }
            ResultBuffer res = currentResult;
            currentResult = null;
            return res;
        }
        if (partitionBy != null) {
            for (Target c : cache.values()) {
                completeRow(c);
            }
            if (unpartitioned) {
                cache.clear();
            }
        } else {
            completeRow(currentRow);
        }
        return null;
    }

    /**
     * In exec mode rows are evaluated directly; otherwise each partition is buffered and then
     * evaluated by a recursive exec call that takes flags from the list.
     */
    private void processPartition(boolean exec, boolean save, Collection<SortKey> keys, Collection<Target> rows, ResultBuffer result, int offset, int size, List<Integer> flags, QueryNode neo, QueryContext3 ctx, int limit) throws Exception {
        Target part = null;
        SortKey prev = null;
        int rsize = size;
        int off = offset;
        ResultBuffer buf = exec ? null : new ResultBuffer();
        try {
            Iterator<SortKey> keyIt = keys != null ? keys.iterator() : null;
            int rpos = 0;
            boolean nw = true;
            boolean done = false;
            Iterator<Target> rowIt = rows.iterator();
            // The limit is checked only at partition changes, so a partition that has started is
            // always finished.
            while (rowIt.hasNext() && !done) {
                Target row = rowIt.next();
                frame.loadRow(row, getResultIndex());
                if (save) {
                    result.offer(row);
                }
                int flag;
                if (keyIt != null) {
                    SortKey next = keyIt.next();
                    // In ROWS mode every row is its own group with flag 1; otherwise equal keys
                    // get flag 0 and prev stays on the group's first key.
                    if (prev != null && !frame.isRowsMode()) {
                        // a non-zero result marks a new peer group
                        next.setLookupMode(true);
                        try {
                            flag = next.compare(prev, ctx);
                            if (flag != 0) {
                                prev = next;
                            }
                        } finally {
                            next.setLookupMode(false);
                        }
                    } else {
                        prev = next;
                        flag = 1;
                    }
                    if (flags != null) {
                        flags.add(flag);
                    }
                } else {
                    // Nested calls pass no keys and reuse the flags the outer pass recorded for
                    // the partition's rows, in the same row order.
                    flag = flags.get(rpos).intValue();
                }
                boolean didProcess = false;
                if (flag != 0) {
                    didProcess = true;
                    if (neo != null) {
                        RowGroup wk = (RowGroup) neo.evaluateOn(row);
                        wk.setLookupMode(true);
                        Target cc = cache.get(wk);
                        // A partition change flushes the buffered rows of the previous partition
                        // and moves the result offset past its size.
                        if (cc != part) {
                            if (!exec && buf.size() > 0) {
                                // The buffered rows are the ones before this row, so their flags
                                // end just before this row's.
                                processPartition(true, false, null, buf.getAll(), buf, 0, buf.size(), flags.subList(rpos - buf.size(), rpos), null, ctx, Integer.MAX_VALUE);
                                buf.clear();
                                off += rsize;
                            }
                            nw = true;
                            done = result.size() >= limit;
                            part = cc;
                            // The partition size is the row count stored in processRow.
                            rsize = ((ValueRow) cc).getCount();
                        }
                    }
                    if (exec) {
                        frame.advance(nw, rsize);
                    } else {
                        // Peer rows with flag 0 are buffered too, at line 367, so the buffer keeps
                        // every row of the partition.
                        buf.add(row);
                    }
                }
                if (exec) {
                    for (Target r : frame.getRows()) {
                        initWindow(row, r, flag, nw, off, rsize);
                    }
                    frame.collect(row);
                    nw = false;
                } else {
                    if (!didProcess) {
                        buf.add(row);
                    }
                }
                rpos++;
            }
            if (exec) {
                // Rows still waiting for following-frame values are given their values here.
                frame.flush();
            } else {
                // Evaluates the last buffered partition, which no partition change follows.
                processPartition(true, false, null, buf.getAll(), buf, 0, buf.size(), flags.subList(rpos - buf.size(), rpos), null, ctx, Integer.MAX_VALUE);
            }
        } finally {
            if (buf != null) {
                buf.release();
            }
        }
    }

    /**
     * True for ranking functions and for frames that are not a simple
     * running frame.
     */
    @Override
    public boolean canStream() {
        // Unbounded preceding up to current row in range mode, or no frame at all, counts as a
        // simple frame.
        return frameTypeNames.contains(getFunctionName().toUpperCase()) || !frame.isSimpleFrame();
    }

    @Override
    public String getPartitionKey() {
        return partitionKey;
    }

    @Override
    public String getOrderKey() {
        return orderKey;
    }

    @Override
    public void releaseResources() {
        if (currentResult != null) {
            currentResult.release();
            currentResult = null;
        }
        if (cache != null) {
            cache.clear();
        }
        if (rowIndex != null) {
            rowIndex.clear();
        }
    }

    @Override
    public List<Clause> getExpressions() {
        return super.getExpressions();
    }

    @Override
    public void prepare(QueryContext3 context) throws Exception {
        super.prepare(context);
        List expr = getWindowTerms();
        if (expr != null) {
            // Iterates over a copy because replaceTerm changes the window term list while the loop
            // runs.
            List list = new ArrayList();
            list.addAll(expr);
            for (Clause w : (List<Clause>) list) {
                if (w instanceof ExpressionGroup && ((ExpressionGroup) w).isPartitionBy()) {
                    cache = new IndexedRowMap<RowGroup, Target>(context);
                    partitionBy = w;
                    if (w instanceof ExpressionGroup) {
                        partitionKey = ((ExpressionGroup) w).partitionKeyName();
                    }
                } else if (w instanceof ExpressionGroup && ((ExpressionGroup) w).isOrderBy()) {
                    rowIndex = new OrderedValueMap<>(context);
                    orderBy = w;
                    if (w instanceof ExpressionGroup) {
                        orderKey = ((ExpressionGroup) w).orderKeyName();
                    }
                } else {
                    continue;
                }
                // Partition and order terms are taken out of the term list, so listOutputColumns
                // and buildRowValues see only the value columns.
                replaceTerm(w, (Clause) null);
            }
        }
        // Frame bounds without named partitions are allowed only for functions that
        // checkFrameAllowed accepts.
        if (frame.hasBounds() && !hasPartitionNames) {
            WindowFunctionBase.checkFrameAllowed(getFunctionName());
        }
        setWindowSpec(partitionBy, orderBy, frame.hasBounds());
        finishPrepare();
    }

    /**
     * Returns the current values of expressions in this series.
     */
    @Override
    protected List<Row> buildRowValues(Target currentRow) throws Exception {
        if (currentRow != null) {
            return super.buildRowValues(currentRow);
        }
        List<Row> rowData = null;
        if (getWindowTerms() != null) {
            rowData = new ArrayList();
            // Window values follow the current value in the window row, from rowOffset + 1 onward.
            int pos = rowOffset + 1;
            for (int idx = 0; idx < getWindowTerms().size(); idx++, pos++) {
                rowData.add(windowRows.getValue(pos));
            }
        }
        return rowData;
    }

    /**
     * Returns the current value, read from the window row when no row is given.
     */
    @Override
    protected Row getCurrentValue(Target currentRow) throws Exception {
        return currentRow == null ? windowRows.getValue(rowOffset) : super.getCurrentValue(currentRow);
    }

    public int getFrameWidth() throws Exception {
        return frameWidth;
    }

    public boolean isOrdered() throws Exception {
        return ordered;
    }

    /** The offset in the result of the partition the current window belongs to. */
    public int getFrameStart() {
        return startIndex;
    }

    public int getEndIndex() throws Exception {
        return endIndex;
    }

    @Override
    public void setRowOffset(int newRowOffset) {
        rowOffset = newRowOffset;
    }

    @Override
    public boolean isCorrelated() {
        return false;
    }

    @Override
    public boolean isAggregated() {
        return false;
    }

    @Override
    public boolean isWindowed() {
        return true;
    }

    public Hashtable<String, Object> getOptions() {
        return options;
    }

    /**
     * Frame management.
     */
    class WindowFrame {

        /**
         * Whether the frame counts rows.
         */
        private boolean rowsMode;
        /**
         * Frame start boundary.
         */
        private CompositeResource startBound;
        /**
         * Frame end boundary.
         */
        private CompositeResource endBound;
        /**
         * Owning select term.
         */
        private final FunctionTerm owner;
        /**
         * Working list.
         */
        private final List<Target> rows = new ArrayList<Target>();
        /**
         * Buffer row object.
         */
        private final ValueRow buffer;
        /**
         * Aggregate column index.
         */
        private int aggregateColumn;
        /**
         * Frame row limits.
         */
        private int windowWidth, followingRows = 0,
                followingWindow = 0, precedingRows = Integer.MAX_VALUE / 2,
                precedingWindow = 0, currentIndex = -1, pageSize, fullWidth = Integer.MAX_VALUE / 2, sizeLimit;
        private boolean firstPass = true;
        private final BucketQueue bucketQueue = new BucketQueue();
        /**
         * Rows of the current peer group under the default frame (RANGE UNBOUNDED PRECEDING to
         * CURRENT ROW), which share the value of the group's last row.
         */
        private final List<Target> peers = new ArrayList<Target>();

        WindowFrame(WindowFrameSpec fr, FunctionTerm owner) throws Exception {
            if (fr != null) {
                // With no frame spec, rowsMode stays false and both bounds stay null, which gives
                // an unbounded-preceding to current-row frame.
                rowsMode = fr.getUnit().equals(WindowFrameType.ROWS);
                startBound = fr.getStart();
                endBound = fr.getEnd();
            }
            this.owner = owner;
            aggregateColumn = 0;
            buffer = new ValueRow(0);
            initBounds();
        }

        private Exception boundaryError() {
            // The upper limit is MAX_VALUE/2 - 1, so preceding + following + 1 cannot overflow an
            // int.
            return ErrorFactory2.wrap(new DataSourceException(ErrorCategory.STMT, "Boundary value should be a positive number of the integer type in the range 1-" + (Integer.MAX_VALUE / 2 - 1)));
        }

        /**
         * Convert boundary expression value to row offset integer.
         */
        private int parseBoundary(Expression2 expr) throws Exception {
            if (!(expr instanceof Literal)) {
                throw boundaryError();
            }
            int result;
            Literal literal = (Literal) expr;
            if (literal.isConstant()) {
                // Constant bounds must have type code 4 and an Integer value; non-constant ones
                // are read from their value source.
                if (literal.getTypeCode() != 4) {
                    throw boundaryError();
                }
                Object obj = ((Literal) expr).getConstantValue().getObject();
                if (!(obj instanceof Integer)) {
                    throw boundaryError();
                }
                result = (Integer) obj;
            } else {
                SqlValue source = literal.getValue();
                if (source == null) {
                    throw boundaryError();
                }
                result = source.getInt(-1);
            }
            if (result <= 0 || result > Integer.MAX_VALUE / 2 - 1) {
                throw boundaryError();
            }
            return result;
        }

        private void initBounds() throws Exception {
            // Unbounded preceding is stored as MAX_VALUE/2 - 1 and current row as 0; for example,
            // 3 PRECEDING AND 2 FOLLOWING gives fullWidth 6.
            precedingRows = startBound == null || startBound.getFirst().equals(WindowFrameBound.UNBOUNDED_PRECEDING) ? Integer.MAX_VALUE / 2 - 1 : (startBound.getFirst().equals(WindowFrameBound.CURRENT_ROW) ? 0 : parseBoundary(startBound.getSecond()));
            followingRows = endBound == null || endBound.getFirst().equals(WindowFrameBound.CURRENT_ROW) ? 0 : (endBound.getFirst().equals(WindowFrameBound.UNBOUNDED_FOLLOWING) ? Integer.MAX_VALUE / 2 - 1 : parseBoundary(endBound.getSecond()));
            fullWidth = precedingRows + followingRows + 1;
            sizeLimit = fullWidth;
            windowWidth = sizeLimit;
        }

        /**
         * Update boundary offsets with the specified partition size.
         */
        private void resize(int size) {
            sizeLimit = size;
            // Clamps both sides to the partition size; with size 4 and 3 preceding, 2 following,
            // the window width is 6 and the page size is 4.
            followingWindow = Math.min(sizeLimit, followingRows);
            precedingWindow = Math.min(sizeLimit, precedingRows);
            windowWidth = followingWindow + precedingWindow + 1;
            pageSize = Math.min(fullWidth, sizeLimit);
        }

        /**
         * Starts a new partition of the given size.
         */
        private void reset(int size) throws Exception {
            flush();
            currentIndex = -1;
            resize(size);
            rows.clear();
        }

        /**
         * Whether the frame is wider than the partition allows.
         */
        private boolean isBeyondWindow() {
            // With following rows clamped to 2, this is true once the width exceeds size + 2, i.e.
            // the preceding side covers the whole partition.
            return windowWidth > sizeLimit + followingWindow;
        }

        private int getStartPosition() {
            // Positions wrap around pageSize, so the rows list works as a ring of at most pageSize
            // slots.
            return isBeyondWindow() ? 0 : Math.max(0, currentIndex - windowWidth + 1) % pageSize;
        }

        private int getEndPosition() {
            return isBeyondWindow() ? -1 : Math.max(-1, currentIndex - windowWidth) % pageSize;
        }

        public boolean isRowsMode() {
            return rowsMode;
        }

        public boolean hasBounds() {
            return startBound != null || endBound != null;
        }

        public void loadRow(Target row, int pos) {
            buffer.clear();
            buffer.setCount(((ValueRow) row).getCount());
            buffer.add(row.getValue(pos));
        }

        public void advance(boolean newPartition, int size) throws Exception {
            if (newPartition) {
                reset(size);
            }
            currentIndex++;
            firstPass = true;
            // The first row of a partition, or a frame beyond the window, needs no earlier values.
            int nVals = currentIndex > 0 && !isBeyondWindow() ? Math.min(currentIndex, followingWindow + precedingWindow) : 0;
            int start = getStartPosition(), expires = getEndPosition();
            while (Math.max(start, nVals) >= rows.size()) {
                rows.add(buffer.duplicate());
            }
            for (int i = 0; i < rows.size(); i++) {
                Target row = rows.get(i);
                ValueBase val = (ValueBase) row.getValue(aggregateColumn);
                if (owner.requiresCopy()) {
                    val = val.copy();
                    owner.completeRow(row);
                }
                // Slots are reset at partition start and when their row leaves the frame, so old
                // values do not carry over.
                if (currentIndex == 0 || i == expires) {
                    val.reset();
                }
                WindowedSelect.setValue(row, aggregateColumn, val);
            }
        }

        private ValueBase currentAggregate() throws Exception {
            ValueBase aggValue = (ValueBase) rows.get(getStartPosition()).getValue(aggregateColumn);
            // When values are not copied per row, a copy is returned so later updates do not
            // change rows already written.
            if (!owner.requiresCopy()) {
                aggValue = aggValue.copy();
            }
            return aggValue;
        }

        public void collect(Target row) throws Exception {
            ValueBase aggValue = currentAggregate();
            // With no following rows the value is written at once (under the default frame the
            // rows of a peer group get the value of its last row when the next group starts or the
            // partition ends); otherwise rows wait in buckets until enough rows follow.
            if (followingRows <= 0) {
                WindowedSelect.setValue(row, owner.getResultIndex(), aggValue);
                if (!canStream()) {
                    if (firstPass) {
                        sharePeers();
                        firstPass = false;
                    }
                    peers.add(row);
                }
            } else {
                RowBucket bucket;
                boolean queue;
                if (firstPass) {
                    firstPass = false;
                    // One bucket per peer group; buckets are held until followingRows groups are
                    // queued, then the oldest gets its value.
                    queue = bucketQueue.size() < followingRows;
                    bucket = bucketQueue.pushNew();
                } else {
                    queue = true;
                    bucket = bucketQueue.getCurrent();
                }
                bucket.addRow(row);
                if (queue) {
                    return;
                }
                bucket = bucketQueue.pollBucket();
                Target qRow;
                while (bucket != null && (qRow = bucket.pollRow()) != null) {
                    WindowedSelect.setValue(qRow, owner.getResultIndex(), aggValue);
                }
            }
        }

        private void sharePeers() {
            for (Target peer : peers) {
                WindowedSelect.setValue(peer, owner.getResultIndex(), peers.get(peers.size() - 1).getValue(owner.getResultIndex()));
            }
            peers.clear();
        }

        public void flush() throws Exception {
            sharePeers();
            if (owner.requiresCopy()) {
                for (Target row : rows) {
                    owner.completeRow(row);
                }
            }
            if (!bucketQueue.hasNoBuckets()) {
                // In range mode the frame shrinks to the rows seen, so later positions do not
                // reach past the partition end.
                if (!isRowsMode()) {
                    resize(currentIndex + 1);
                }
                int i = currentIndex;
                RowBucket bucket;
                Target row;
                ValueBase aggValue;
                while (!bucketQueue.hasNoBuckets()) {
                    currentIndex = ++i;
                    aggValue = currentAggregate();
                    bucket = bucketQueue.pollBucket();
                    while (bucket != null && (row = bucket.pollRow()) != null) {
                        WindowedSelect.setValue(row, owner.getResultIndex(), aggValue);
                    }
                }
            }
        }

        public boolean isSimpleFrame() {
            // A missing end bound counts as the current row, as in initBounds.
            return startBound == null || (!isRowsMode() && startBound.getFirst().equals(WindowFrameBound.UNBOUNDED_PRECEDING) && (endBound == null || endBound.getFirst().equals(WindowFrameBound.CURRENT_ROW)));
        }

        public List<Target> getRows() {
            return rows;
        }

        class BucketQueue extends ArrayDeque<RowBucket> {

            private RowBucket current;

            private BucketQueue() {
            }

            RowBucket pushNew() {
                current = new RowBucket();
                add(current);
                return current;
            }

            RowBucket getCurrent() {
                return current;
            }

            RowBucket pollBucket() {
                return poll();
            }

            boolean hasNoBuckets() {
                return isEmpty();
            }
        }

        class RowBucket {

            private Queue<Target> rowQueue = new LinkedList();

            private RowBucket() {
            }

            void addRow(Target row) {
                rowQueue.add(row);
            }

            Target pollRow() {
                return rowQueue.poll();
            }
        }
    }
}
