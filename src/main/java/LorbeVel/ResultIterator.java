package LorbeVel;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Iterates over the results of an operation call that runs on a separate thread.
 * The iterator is not meant to be reused by a different call.
 */
public class ResultIterator implements TreeVisitor
{
    /**
     * Holds fetched items and ODataException markers in arrival order; every access that changes
     * it is meant to happen under lock.
     */
    private LinkedList queue = new LinkedList();
    private Thread thread = null;
    private final Object lock = new Object();
    /**
     * 0 means not started; the worker thread moves it through STATE_ACTIVE, STATE_BREAK and
     * STATE_DONE.
     */
    private int state = 0; // initial state
    private ODataException error = null;
    
    /**
     * Time of the last start or take, not an end time; checkTimeout fails once more than
     * timeoutMillis has passed since it, and 0 disables the check.
     */
    private long deadline = 0;
    
    //-------------------------- per call identity --------------------------
    /**
     * Call context for execution.
     */
    private CancelToken cancelToken;
    /**
     * Private copy of the caller's context with this iterator as its visitor, so results arrive
     * through visit.
     */
    private CallContext2 context = null;

    /**
     * Name of the operation to call.
     */
    private String callName = null;   
    
    /**
     * Call object AuthUrlAware.
     */
    private AuthUrlAware callObject = null;
    
    /**
     * Batch call object.
     */
    private BatchCall batchCall = null;
    
    
    private Parameters options = null;
    
    /**
     * Feed item wrapping the result entry.
     */
    private AttributeItem resultSet = null;
        
    /**
     * Type of the call to distinguish raw, schema, and batch queries.
     */
    private int callType = 0;
    

    //---------------------------- config ------------------------------------

    private int queueSize = 5000;
    /**
     * POLICY_BLOCK makes the producer wait for room in the queue; POLICY_DROP discards items that
     * arrive while the queue is full.
     */
    private int overflowPolicy = POLICY_BLOCK;
    /**
     * Two minutes of inactivity between takes before a timeout is reported.
     */
    private int timeoutMillis = 120000;
    
    /**
     * Listens on the incoming data before it is stored in the queue.
     */
    private TreeVisitor listener = null;
    
    /**
     * Listens to state change.
     */
    private StateListener stateListener = null;
    
    private Tracker tracker = null;

    /**
     * Initialize with a query string.
     * @param ctx call context
     * @param query query string to execute
     * @param options optional parameters whose item is passed to the call.
     */
    private ResultIterator (OperationContext ctx, String query, Parameters options)
        throws ODataException
    {
        // Each iterator gets its own token, so cancelling one call does not touch the caller's
        // context.
        cancelToken = new CancelToken();
        context = copyContext(ctx.getContext(), this, cancelToken);
        callType = TYPE_QUERY;
        callName = query;
        this.options = options;
    }

    /**
     * Initialize with a call object.
     * @param ctx call context
     * @param call call object to execute
     * @param options optional parameters whose item is passed to the call.
     */
    private ResultIterator (OperationContext ctx, AuthUrlAware call, Parameters options)
        throws ODataException
    {
        cancelToken = new CancelToken();
        context = copyContext(ctx.getContext(), this, cancelToken);
        callType = TYPE_SCHEMA;
        callObject = call;
        this.options = options;
    }

    /**
     * Initialize with a batch call object.
     * @param ctx call context
     * @param call batch call object to execute
     * @param options optional parameters whose item is passed to the call.
     */
    private ResultIterator (OperationContext ctx, BatchCall call, Parameters options)
        throws ODataException
    {
        cancelToken = new CancelToken();
        context = copyContext(ctx.getContext(), this, cancelToken);
        callType = TYPE_BATCH;
        batchCall = call;
        this.options = options;
    }

    //-------------------------- CONFIGURATION ------------------------------
    /**
     * Applies the overriding configs.
     * @param options configurable properties
     */
    private void applyProperties(Hashtable options) throws ODataException
    {
        if (options != null) {
            Driver2.applyInputs(context, options);
        }
    }

    /**
     * Sets a listener for the incoming items.
     */
    private void setListener (TreeVisitor treeVisitor)
    {
        listener = treeVisitor;
    }
    
    //-------------------------- USER ACCESSIBLE METHODS --------------------

    /**
     * Sets the maximum number of items in the processing queue.
     * @param size queue size. Cannot be 0 or negative.
     */
    public void setQueueSize (int size)
        throws ODataException
    {
        // Zero is rejected as well, since a queue of size 0 would block the producer forever under
        // POLICY_BLOCK.
        if (size <= 0) {
            throw new ODataException("rsb:iterator", "Invalid queue size.");
        }

        if (queueSize != size) {
            // A blocked producer re-reads queueSize after waking, so the notify lets a larger size
            // take effect at once.
            synchronized (lock) {
                queueSize = size;    
                ThreadUtil.notifyWaiters(lock);
            }
        }
    }
    

    /**
     * Sets the policy of how to handle the incoming items when there is not enough room in the queue.
     * @param policy POLICY_DROP to drop the item or POLICY_BLOCK to wait for room
     */
    public void setOverflowPolicy (int policy)
        throws ODataException
    {
        if (policy != POLICY_DROP && policy != POLICY_BLOCK) {
            throw new ODataException("rsb:iterator", "Unknown overflow policy.");
        }
        if (overflowPolicy != policy) {
            // Waiters are woken so that a blocked producer rechecks the policy.
            synchronized (lock) {
                overflowPolicy = policy;
                ThreadUtil.notifyWaiters(lock);
            }
        }
    }
    
    /**
     * Sets the timeout.
     * @param timeoutSeconds timeoutSeconds in seconds. 0 indicates no timeout.
     */
    public void setTimeoutSeconds (int timeoutSeconds)
    {
        // The product overflows int for timeouts above about 2147483 seconds.
        if (timeoutMillis != timeoutSeconds * 1000) {
            synchronized (lock) {
                this.timeoutMillis = timeoutSeconds * 1000;
            }
        }
    }
    
    public void startTimer()
    {
        synchronized (lock) {
        	// Records the current time, not now plus the timeout; 0 turns the timeout check off.
        	deadline = (timeoutMillis > 0) ? System.currentTimeMillis() : 0;
        }        
    }
        
    /**
     * Indicates whether the execution has completed.
     * @return true if the execution has completed and the queue is empty.
     */
    public boolean isDone()
    {
        // Read without the lock, so the answer can already be stale when the caller uses it.
        return state == STATE_DONE && queue.size() <= 0;
    }
    
    /**
     * Sets the listener to monitor state changes in iteration threads. 
     * @param listener state listener. Pass null to disable state tracking.
     */
    public void setStateListener(StateListener listener)
    {
        stateListener = listener;
    }

    /**
     * Determines whether there are additional elements in the queue.
     * If there is no element available, this method waits for an item up to the given time.
     */
    public boolean hasNext(int timeoutMillis)
        throws ODataException
    {
        // Throws if the iteration has been idle too long, preferring an error already queued by
        // the call.
        checkTimeout(false);
        ensureStarted(timeoutMillis);
        return queue.size() > 0;
    }
    
    /**
     * Takes the next item and returns it wrapped as writable parameters.
     */
    public Parameters toResultSet()
        throws ODataException
    {
        // Takes exactly one item; takeItems throws "No available item." when the queue is empty.
        AttributeItem[] items = new AttributeItem[1];
        takeItems(items, 0, items.length);                
        FeedItemWrapper resultSet = new FeedItemWrapper(items[0]);
        resultSet.setWritable(true);
        return resultSet;
    }

    /**
     * Fetches the next item from the iterator and adds to the <code>session</code>
     * as the result source.
     */
    public void fetch(ConfigSession session)
        throws ODataException
    {
        fetchInto(session, 1);
    }
    
    /**
     * Fetches the specified number (<code>maxItems</code>) of items from the iterator
     * and adds to the <code>session</code> as the result source.
     * <p>
     * If <code>maxItems</code> is 0, this method returns immediately.
     * If <code>maxItems</code> is negative, all available items are fetched.
     * If <code>maxItems</code> is a positive number, that many items are fetched if
     * available.  If there is no enough item in the iterator, as many as are available
     * are fetched.
     * </p>
     * @param session driver context providing the result source
     * @param maxItems the maximum number of items to fetch
     * @return number of items actually fetched
     */
    public int fetchInto(ConfigSession session, int maxItems)
        throws ODataException
    {
        if (maxItems == 0) {
            return 0;
        }
        
        if (session == null) {
            throw new ODataException("rsb:iterator", "The rsbContext must be set.");    
        }
        
        ensureStarted(-1);
        CallContext2 callContext = ((OperationContext) session).getContext();
        // A negative maxItems means "whatever is queued now"; for example, with 7 items queued it
        // asks for 7.
        int count = (maxItems >= 0) ? maxItems : queue.size();
        // Allocated with at least one slot, so an empty queue still asks for one item and fails
        // instead of returning nothing.
        AttributeItem[] items = new AttributeItem[count <= 0 ? 1 : count];
        int length = takeItems(items, 0, items.length);        

        // The two branches differ in whether the copied values are added through one reusable item
        // or the taken items are added directly.
        if (FeatureFlags.isEnabled(41)) {
            AttributeItem item = callContext.createItem();
            // Loops over only the slots that takeItems filled, which may be fewer than count.
            for (int i = 0; i < length; i++) {
                item.assignFrom(items[i], false);
                callContext.addItem(item);    
            }
        }
        else {
            for (int i = 0; i < length; i++) {
                callContext.addItem(items[i]);
            }
        }

        return length;
    }

    /**
     * Ends the current operation by marking it as failed.  It is a programmatic
     * equivalent of breaking the iteration.
     */
    public void fail(ODataException e)
    {
        // Only an active call can be failed; a later or repeated call does nothing.
        if (state != STATE_ACTIVE) {
            return;
        }
        // Cancels first so the running call can stop early, then records the error before state
        // moves to STATE_BREAK so visit throws it.
        cancelToken.cancel();

        setError(e);
        setState(STATE_BREAK);

        synchronized (lock) {            
            if (state != STATE_DONE) {
                // Interrupting the worker under the lock and clearing thread marks the call
                // finished for good.
                thread.interrupt();
                thread = null;                    
                setState(STATE_DONE);
            }
        }
    }
                    
    //-------------------------- TreeVisitor -------------------------------
    @Override
    public void visit (CallContext2 dataContext, AttributeItem item)
        throws ODataException
    {
        // The listener sees every item before it is copied or queued, including items later
        // dropped on overflow.
        if (listener != null) {
            listener.visit(dataContext, item);
        }
        AttributeItem shallowItem = null;
        // Read-only contexts may share the item; otherwise a deep copy is queued, because the
        // producer may reuse or change the item after visit returns.
        if (dataContext.properties != null && dataContext.properties.readOnly)
        {
            if (FeatureFlags.isEnabled(40)) {
                shallowItem = AttributeItem.shallowCopy(item, false);
                item.restrictTo("*");
            }
            else {
                shallowItem = item;
            }
        }
        else {
            shallowItem = AttributeItem.deepCopy(item, false);
        }

        enqueue(shallowItem);
        
        // Throwing from visit is how a break reaches the running call and ends it; a
        // BreakException stands in when no error was set.
        if (state == STATE_BREAK || state == STATE_DONE) {
            if (error == null) {
                error = new BreakException(null);
            }
            throw error;
        }
    }
    
    //-------------------------- INTERNAL ----------------------------------
    private void checkTimeout(boolean isBehindShutter) throws ODataException
    {
        if (deadline > 0 && timeoutMillis > 0
            && System.currentTimeMillis() - deadline > timeoutMillis)
        {
            if (!isBehindShutter) {
                synchronized (lock) {
                    // An error the call already queued is reported in preference to a generic
                    // timeout.
                    for (Object object : queue) {
                        if (object instanceof ODataException) {
                            throw (ODataException) object;    
                        }
                    }
                }
            }
            throw new ODataException("rsb:iterator", "Timeout.");
        }        
    }
    
    private int takeItems (AttributeItem[] items, int start, int length)
        throws ODataException
    {
        if (items == null || items.length <= 0 || length <= 0) {
            return 0;
        }
        // The requested length is cut to the room left in the array after start.
        if (start + length > items.length) {
            length = items.length - start;
        }
        if (length <= 0) {
            return 0;
        }

        checkTimeout(false);
        
        ensureStarted(-1);
        int index = 0;
        ODataException ex = null;
        synchronized (lock) {
            if (queue.size() <= 0) {
                throw new ODataException("rsb:iterator", "No available item.");    
            }
            
            Object object = null;
            // Items are returned in a batch up to length; an error marker is consumed only when it
            // is the first entry, so items queued before an error are delivered first.
            while (queue.size() > 0 && length > index && ex == null) {
                object = queue.peek();

                if (object instanceof AttributeItem || index == 0) {
                    if (object instanceof AttributeItem) {
                        items[start + index++] = (AttributeItem) object;
                    }
                    else if (object instanceof ODataException) {
                        ex = (ODataException) object;
                    }
                    else {
                        // Shouldn't happen.
                        ex = new ODataException("rsb:iterator", "Unknown object.  Should not happen. " + object);
                    }
                    queue.poll();
                }
                else {
                    break;
                }
            }            
            // Each successful take resets the inactivity timer and wakes a producer blocked on a
            // full queue.
            startTimer();
            ThreadUtil.notifyWaiters(lock);            
        }
        if (ex != null) {
            throw ex;    
        }
        return index;
    }

    private void enqueue(Object object)
    {
        try {

            // Checks the timeout before waiting for room in the queue.
            checkTimeout(true);
            
            synchronized (lock) {
                // Errors always bypass the size limit, so a failure is never dropped or blocked.
                if (queue.size() >= queueSize && !(object instanceof ODataException)) {
                    switch (overflowPolicy) {
                    case POLICY_DROP:
                        break;

                    case POLICY_BLOCK:
                        // Waits in 20 ms slices, leaving the loop on a break or a timeout; after a
                        // break the item is still added even if that goes past the limit.
                        while (queue.size() >= queueSize && state != STATE_BREAK && state != STATE_DONE) {
                            ThreadUtil.waitOn(lock, 20);
                            checkTimeout(true);
                        }
                        queue.add(object);
                        ThreadUtil.notifyWaiters(lock);            
                        break;

                    default:
                        throw new ODataException("rsb:iterator", "Unknown overflow policy.");
                    }
                }
                else {                
                    queue.add(object);
                    ThreadUtil.notifyWaiters(lock);
                }
            }
        }
        catch (ODataException ex) {
            // On failure the original error is queued if one was being enqueued, and then the
            // iteration is failed.
            if (object instanceof ODataException) {
                enqueueError((ODataException) object);
            }
            else {
                enqueueError(ex);
            }
            fail(ex);
        }
    }

    /**
     * Called from the caller thread.
     */
    private void enqueueError(ODataException ex)
    {
        if (ex == null) {
            return;
        }
        try {
            synchronized (lock) {
                queue.add(ex);    
                ThreadUtil.notifyWaiters(lock);
            }
        }
        catch (Exception ignore) {
        }
    }
    
    /**
     * Called by the reader thread.
     */
    private void ensureStarted(int timeoutMillis)
        throws ODataException
    {
        // Fast path without the lock: if something is already queued, there is no need to start or
        // wait.
        if (queue.size() > 0) {
            return;
        }

        synchronized (lock) {            
            // The worker starts lazily, on the first request, unless create was given fetchNow.
            if (thread == null) {
                if (options != null) {
                    // A private subset of the options item is passed to the call as its input.
                    resultSet = ((FeedItemWrapper) options).getItem().subset("*", true);    
                }

                thread = ConfigurableProcessor.newThread(new CallerTask());
                thread.setDaemon(true);
                setState(STATE_ACTIVE);
                startTimer();
                thread.start();
            }
            
            // A timeout of 0 only starts the worker and returns; a negative timeout waits with no
            // limit other than the iteration timeout.
            if (timeoutMillis == 0) {
                return;    
            }
            
            long timeoutTime = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0;
            while (queue.size() <= 0
                && state != STATE_DONE
                && (timeoutTime == 0 || timeoutTime > System.currentTimeMillis()))
            {
                checkTimeout(false);
                // Waiting in 20 ms slices keeps the iteration timeout checked while the queue
                // stays empty.
                ThreadUtil.waitOn(lock, 20);
            }
        }
    }
        
    /**
     * The class entered by the caller thread.
     */
    class CallerTask implements Runnable
    {
        @Override
        public void run()
        {
            ErrorLogger el = ErrorLogger.getInstance();
            Throwable saved = null;
            try {
                try {
                    ThreadUtil.currentThread().setName("Acme op iterator caller");
                    // A break before the thread ran skips the call entirely.
                    if (state == STATE_BREAK || state == STATE_DONE) {
                        return;
                    }

                    if (callType == TYPE_QUERY) {
                        context.execute(callName, resultSet, null, null, null);
                    }
                    else if (callType == TYPE_SCHEMA) {
                        context.execute(callObject, resultSet, null, null, null);
                    }
                    else if (callType == TYPE_BATCH) {                
                        try {
                            // A batch runs against the options item as its root, and the context
                            // is released afterwards only when a root was set.
                            if (resultSet != null) {
                                context.setRoot(resultSet);
                            }                
                            batchCall.execute(context);
                        }
                        finally {
                            if (resultSet != null) {
                                context.release();
                            }
                        }
                    }
                    else {
                        throw new ODataException("rsb:iterator", "Unknown call type: " + callType + ".");
                    }
                }
                catch (ODataException ex) {
                    // The error raised by visit after a break has already been recorded, so it is
                    // not queued a second time.
                    if (!ex.equals(error)) {
                        enqueue(ex);
                    }
                }
                finally {
                    // STATE_DONE is set even on failure, so waiting readers stop waiting.
                    setState(STATE_DONE);
                }
            }
            catch (Throwable e) {
                saved = e;
                throw e;
            }
            finally {
                if (el != null) {
                    if (saved != null) {
                        // A failure while closing is attached to the original exception and does
                        // not replace it.
                        try { el.close(); } catch (Throwable e) { saved.addSuppressed(e); }
                    }
                    else
                        el.close();
                }
            }
        }        
    }
        
    /**
     * Updates the error object.
     * This call is used to stop the iteration from an external thread.
     */
    private void setError (ODataException ex)
    {
        synchronized (lock) {
            error = ex;
        }
    }
    
    private void setState (int state)
    {
        synchronized (lock) {
            this.state = state;
            ThreadUtil.notifyWaiters(lock);
            
            // The listener is called while the lock is held, so it must not block on this iterator
            // from another thread.
            if (stateListener != null) {
                stateListener.onStateChanged(this.state);
            }
        }
    }

    
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_BREAK = 2;
    private static final int STATE_DONE = 3;

    private static final int POLICY_DROP = 0;
    private static final int POLICY_BLOCK = 1;

    private static final int TYPE_QUERY = 0;
    private static final int TYPE_SCHEMA = 1;
    private static final int TYPE_BATCH = 2;

    /**
     * Returns null when there is no original context.
     */
    private static CallContext2 copyContext(CallContext2 original, TreeVisitor visitor, CancelToken cancelToken) throws ODataException
    {
        if (original == null) {
            return null;    
        }
        
        AttributeItem rootItem = null;
        // With flag 8 set, the copy gets no root item.
        if (!original.hasFlag(8)) {
            rootItem = original.getRoot();
        }
        CallContext2 copy = original.derive(visitor, original.callType, original.label, rootItem);
        copy.properties = FeatureFlags.copyOf(original.properties);
        copy.callName = original.callName;
        // Only attributes named in the copied properties are carried over, and null values are
        // skipped.
        for (int i = 0; i < copy.properties.names.size(); i++) {
            String name = (String) original.properties.names.get(i);
            if (original.attributes.get(name) != null) {
                copy.attributes.put(name, original.attributes.get(name));
            }                
        }

        // The running call finds this token under "cancellation", which fail uses to cancel it.
        copy.setValue("cancellation", cancelToken);
        return copy;
    }
    
    
    /**
     * Creates an iterator for the specified operation call.  The call
     * must be one of <code>String</code>, <code>AuthUrlAware</code>,
     * and <code>BatchCall</code>.
     *
     * @param operationContext context for the operation
     * @param call call to execute, which is a string, <code>AuthUrlAware</code>,
     *        or <code>BatchCall</code>.
     * @param options optional parameters whose item is passed to the call
     * @param properties configurable properties
     * @param listener listens on the incoming data
     * @param fetchNow if false, just create the iterator but does not start the calling thread until
     *        items are requested
     * @return an iterator
     */
    public static ResultIterator create (OperationContext operationContext, Object call, Parameters options,
            Hashtable properties, TreeVisitor listener, boolean fetchNow)
        throws ODataException
    {
        if (operationContext == null) {
            throw new ODataException("rsb:iterator", "The context must be set."
                + "  Shouldn't happen!");
        }
        
        ResultIterator iterator = null;
        // A null call is treated as a query with a null string.
        if (call == null || call instanceof String) {
            iterator = new ResultIterator(operationContext, (String) call, options);
        }
        else if (call instanceof AuthUrlAware) {
            iterator = new ResultIterator(operationContext, (AuthUrlAware) call, options);
        }
        else if (call instanceof BatchCall) {
            iterator = new ResultIterator(operationContext, (BatchCall) call, options);
        }
        else {
            throw new ODataException("rsb:iterator", "Unknown call type." 
                + "  Shouldn't happen!");
        }
        
        if (properties != null) {
            iterator.applyProperties(properties);
        }
        if (listener != null) {
            iterator.setListener(listener);
        }
        if (fetchNow) {
            // A timeout of 0 starts the worker without waiting for the first item.
            iterator.ensureStarted(0);                
        }

        return iterator;
    }
}
