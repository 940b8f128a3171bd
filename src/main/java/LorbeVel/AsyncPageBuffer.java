package LorbeVel;

import java.util.LinkedList;
import java.util.List;

/**
 * Buffer keeping the prefetched pages in memory.
 */
class AsyncPageBuffer
{
    /** Buffer lock */
    private final Object lock = new Object();
    /** Maximum page count */
    private final int capacity;
    /** Stored page buffer */
    private LinkedList<List<Parameters>> pages;
    /** Indicates end of pages */
    private boolean finished = false;
    /** Indicates buffer cancellation */
    private boolean cancelled = false;
    /** Owning connection */
    private final Connection2 context;
    
    /**
     * Creates the buffer.
     *
     * @param capacity Buffer capacity
     * @param context Execution context
     */
    public AsyncPageBuffer(int capacity, Connection2 context)
    {
        if (capacity > 0)
        {
            this.capacity = capacity;
        }
        else
        {
            this.capacity = 500;
        }
        this.context = context;
        pages = new LinkedList<List<Parameters>>();
    }
    
    /** finish the buffer indicating end of pages */
    public void finish()
    {
        synchronized(lock)
        {
            finished = true;
            notifyWaiters(lock);
        }
    }
    
    /**
     * Puts the given page into the buffer.
     *
     * @param nextPage The page to store
     * @return True if offer was accepted by the buffer.
     */
    public boolean offerPage(List<Parameters> nextPage)
    {
        if (!waitForSpace())
        {
            // cancelled
            return false;
        }
        
        synchronized(lock)
        {
            if (cancelled)
            {
                // Just make sure we don't try to deliver a page
                // after cancellation.
                return false;
            }
            else
            {
                pages.add(nextPage);

                notifyWaiters(lock);
                return true;
            }
        }
    }
    
    /**
     * Fetches the next page in the buffer.
     *
     * @param timeout Fetch timeout in milliseconds (0 = infinite)
     * @return Next page or null if no more pages
     * @throws ODataException Exception.
     */
    public List<Parameters> pollPage(int timeout)
        throws ODataException
    {
        long endWaitTime =
            System.currentTimeMillis() + timeout;
        
        while (true)
        {
            synchronized(lock)
            {
                if (pages.size() > 0)
                {
                    List<Parameters> res = pages.poll();
                    
                    notifyWaiters(lock);

                    return res;
                }
                else if (finished)
                {
                    return null;
                }
                
                // No page, and we're not done yet. Wait for page
                // or finished.
            }
            
            if (timeout > 0)
            {
                if (System.currentTimeMillis() > endWaitTime)
                {
                    // result code 0x50001
                    throw ExceptionWrapper.wrap(
                        new ErrorBuilder(ErrorCategory.CORE, 327681,
                            "Timeout waiting for next page in async page buffer"));
                }
            }
            
            synchronized(lock)
            {
                waitOn(lock, 20);
            }
        }
    }
    
    /**
     * Await a page in the queue.
     *
     * @param timeout Timeout in milliseconds to await a page (0 = infinite).
     * @return If return value is 'true' there is a page ready
     * to fetch. If the return value is false the queue is exhausted
     * and no data is expected to come.
     * @throws ODataException Exception.
     */
    public boolean awaitPage(int timeout)
        throws ODataException
    {
        long endWaitTime =  System.currentTimeMillis() + timeout;
        
        while (true)
        {
            synchronized(lock)
            {
                if (pages.size() > 0)
                {
                    return true;
                }
                else if (finished)
                {
                    return false;
                }
                
                // No page, and we're not done yet. Wait for page
                // or finished.
            }
            
            if (timeout > 0)
            {
                if (System.currentTimeMillis() > endWaitTime)
                {
                    // result code 0x50001
                    throw ExceptionWrapper.wrap(
                        new ErrorBuilder(ErrorCategory.CORE, 327681,
                            "Timeout waiting for next page in async page buffer"));
                }
            }
            
            synchronized(lock)
            {
                waitOn(lock, 20);
            }
        }
    }
    
    /** Cancel buffer use */
    public void cancel()
        throws ODataException
    {
        synchronized(lock)
        {
            pages.clear();
            finished = true;
            cancelled = true;
            notifyWaiters(lock);
        }
    }
    
    /**
     * Wait for space. Returns false when cancelled.
     *
     * @return If there is still space in the buffer.
     */
    private boolean waitForSpace()
    {
        boolean suspended = false;
        
        int pageCount = 0;
        boolean active = false;
        
        while (true)
        {
            synchronized(lock)
            {
                if (cancelled)
                {
                    break;
                }
                else
                {
                    pageCount = pages.size();
                    
                    if (pageCount < capacity)
                    {
                        active = true;
                        break;
                    }
                    
                    // Wait with a 20 ms heart beat until
                    // space frees up or the buffer is cancelled.
                    waitOn(lock, 20);
                }
            }
            
            if (!suspended)
            {
                logState("[Download suspend] ", pageCount);
                suspended = true;
            }
        }
        
        if (suspended)
        {
            logState("[Download resume] ", pageCount);
        }
        
        return active;
    }
    
    /**
     * Log asynchronous buffer state.
     *
     * @param prefix Log text prefix.
     * @param pageCount Current page count.
     */
    private void logState(String prefix, int pageCount)
    {
        StringBuilder b = new StringBuilder();
        b.append(prefix);
        b.append(pageCount);
        b.append("/");
        b.append(capacity);
        b.append("(pages)");
        
        context.getLogger().log(5, LogCategory.FETCH, b.toString());
    }
    
    /**
     * Waits on an object.
     *
     * @param object Object to use for wait.
     * @param millis Timeout for the waiting.
     */
    private void waitOn(Object object, int millis)
    {
        try
        {
            object.wait(millis);
        }
        catch (InterruptedException e)
        {
            ErrorLogger.report(e);
        }
    }
    
    /**
     * Wakes all threads waiting on an object.
     *
     * @param object Object to notify.
     */
    private void notifyWaiters(Object object)
    {
        object.notifyAll();
    }
}
