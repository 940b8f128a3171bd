package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A pool of the thread for a connection.
 */
public class ThreadPool
{
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_WORKING = 1;
    private static final int STATUS_SHUTDOWN = 2;

    private final int maxWorkers;
    private final List<Worker> workers;
    private final List<Task> pending;

    private final HttpResponseHandler2.RequestLifecycle listener;

    private final Object queueLock = new Object();
    private final Object workerLock = new Object();
    private final Semaphore semaphore;

    /**
     * Read without locks, so this field is volatile; workers set it to STATUS_WORKING when they
     * start.
     */
    private volatile int poolState;

    private volatile int workerCount;
    /**
     * Only read or written under queueLock.
     */
    private boolean shutdownFlag;
    private boolean useSemaphore;

    private final Object statsLock = new Object();    // to the record methods only
    /**
     * Guarded by statsLock; it counts accepted tasks, and a task rejected after shutdown is not
     * counted.
     */
    private int submitted;
    private volatile int completed;


    /**
     * 这是线程池的构造函数。它初始化了线程池的各种参数，包括最大工作线程数、监听器、工作线程列表、待处理任务列表和信号量等。
     * <p>
     * listener：监听器
     * maxWorkers：最大工作线程数
     */
    public ThreadPool(HttpResponseHandler2.RequestLifecycle listener, int maxWorkers)
    {
        this.listener = listener;
        this.maxWorkers = maxWorkers;  //最大工作线程数

        this.workerCount = 0;  //当前工作线程数
        this.poolState = STATUS_IDLE;  //线程池状态，初始为 STATUS_IDLE

        this.workers = new ArrayList<Worker>(); //工作线程列表
        this.pending = new ArrayList<Task>(); //待处理任务列表

        // No permits at first: with useSemaphore set, a permit exists only after a worker has
        // called take and is waiting for work.
        this.semaphore = new Semaphore(0, true);//信号量
    }


    public void submit(Task task)
    {
        boolean isTaskAdded = false;
        // there are not too many threads
        if (workerCount < maxWorkers && poolState <= STATUS_WORKING) {//工作线程数量还没达到最大工作线程的限制
            startWorker(task);
            isTaskAdded = true;
        }
        
        // all of threads are running
        if (!isTaskAdded && poolState <= STATUS_WORKING) {
            // Tasks accepted while the pool is not shut down are queued for an idle worker.
            isTaskAdded = offer(task);//把Task添加到待处理任务列表
            if (isTaskAdded && isTraceEnabled()) {
                logEvent("add {0}", task.getName());
            }    
        }

        if (isTaskAdded)
        {
            synchronized (statsLock) {
                submitted += 1;
            }
        }
    }

    private void recordCompletion()
    {
        synchronized (statsLock) {
            completed += 1;
            Monitors.notifyOne(statsLock);
        }
    }

    public void shutdown()
    {
        if (isTraceEnabled()) {
            logEvent("begin shutdown", "");
        }
        // stop to accept new threads
        int size = 0;
        synchronized (queueLock) {
            if (shutdownFlag) {
                return;
            }
            poolState = STATUS_SHUTDOWN;
            shutdownFlag = true;
            
            // wake or let exit the working threads
            size = pending.size();
            pending.clear();
            // if the worker is waiting for take, that thread needs to know
            // to let the worker exit.
            queueLock.notifyAll();
        }
        
        synchronized (workerLock) {
            for (Worker worker : workers) {
                // Waits up to 10 seconds for each worker, then interrupts it.
                worker.stopAndJoin(); 
            }
            
            workers.clear();
        }

        for (int i = 0; i < size; i++) {
            recordCompletion();
        }
        if (isTraceEnabled()) {
            logEvent("end shutdown", "");
        }
    }
    
    boolean isTraceEnabled()
    {
        // Always true, so every event is sent to the listener when one is present.
        return true;
    }
    
    private HttpResponseHandler2.RequestLifecycle getListener()
    {
        return listener;
    }
    
    private boolean offer(Task task)
    {
        if (useSemaphore) {
            while (poolState <= STATUS_WORKING) {
                boolean offer = false;
                try {
                    // Polls every 200 ms so that a shutdown ends the wait.
                    offer = semaphore.tryAcquire(200L, TimeUnit.MILLISECONDS);
                }
                catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                if (offer && poolState <= STATUS_WORKING) {
                    synchronized (queueLock) {
                        if (poolState > STATUS_WORKING) {
                            break;
                        }
                        
                        // Only one pending task is kept per idle worker; otherwise the permit is
                        // returned and the wait starts again.
                        if (pending.size() > 0) {
                            semaphore.release();    
                            continue;
                        }
                        
                        pending.add(task);
                        Monitors.notifyOne(queueLock);            
                    }
                    return true;
                }
            }
        }
        else {
            // Use queue lock.
            if (poolState <= STATUS_WORKING) {
                synchronized (queueLock) {
                    if (poolState > STATUS_WORKING) {
                        return false;
                    }
                    
                    pending.add(task);
                    Monitors.notifyOne(queueLock);            
                }
                return true;
            }
        }

        return false;
    }
    
    private Task take(Worker thread) 
    {
        synchronized (queueLock) {
            // After shutdown, null tells the worker to exit.
            if (shutdownFlag) {
                return null;                
            }

            if (useSemaphore) {
                // Announces one idle worker to producers waiting in offer.
                semaphore.release();
            }

            while (pending.size() <= 0 && !shutdownFlag) {
                if (isTraceEnabled()) {
                    logEventWithArg("[{0}] {1}", thread.getLabel(), " <wait> ");
                }
                // Waits until a task arrives or the pool shuts down; a spurious wakeup or
                // interrupt waits again.
                Monitors.awaitMonitor(queueLock);
            }
            if (pending.size() <= 0) {
                return null;    
            }
            Task next = pending.get(0);
            // Removes by value, which is the first equal task; that matches index 0 only if the
            // tasks do not override equals.
            pending.remove(next);

            if (isTraceEnabled()) {
                logEventWithArg("[{0}] {1}", thread.getLabel(), " <get> ");
            }
            return next;
        }
    }
    
    private Worker startWorker(Task task)
    {
        synchronized (workerLock) {
            Worker worker = new Worker(this, task);
            Thread thread = ConfigurableProcessor.newThread(worker);
            thread.setDaemon(true);
            worker.setThread(thread);

            workers.add(worker);
            // Counted before the thread starts; workerCount is never lowered, even when a worker
            // exits.
            workerCount += 1;    // assume all ok started
            worker.start();

            if (isTraceEnabled()) {
                logEventWithArg("add worker {0} with {1}", worker.getLabel(), task.getName());
            }

            return worker;
        }
    }

    private void logEvent(String format, String text)
    {
        if (listener != null) {
            listener.onMessage(StringUtils.format(format, new String [] {text}));
        }
    }
    
    private void logEventWithArg(String format, String label, String detail)
    {
        if (listener != null) {
            listener.onMessage(StringUtils.format(format, new String [] {label, detail}));
        }
    }
    
    /**
     * A worker executes a task, then takes further tasks from the pool
     * until there is none or the pool shuts down.
     */
    class Worker implements Tag, Runnable
    {
        private Object monitorLock = new Object();
        
        private Thread thread;
        private Task task;
        private ThreadPool pool;
        private HttpResponseHandler2.RequestLifecycle workerListener;
        
        // Cached from the pool when the worker is created.
        private boolean traceOn;
        
        private String label;
        
        public Worker(ThreadPool pool, Task task)
        {
            this.pool = pool;
            this.task = task;

            workerListener = this.pool.getListener();
            traceOn = this.pool.isTraceEnabled();
        }

        public void start()
        {
            fireStarted();
            thread.start();
        }

        public void setThread(Thread thread)
        {
            this.thread = thread;
            label = "[Worker - " + this.thread.getId() + "]";
        }
        
        public String getLabel()
        {
            return label;
        }
        
        @Override
        public void run()
        {
            ErrorLogger el = ErrorLogger.getInstance();
            Throwable saved = null;
            try {
                // Each worker marks the pool as working, unless a shutdown has already happened.
                synchronized (pool.queueLock) {
                    if (!pool.shutdownFlag) {
                        pool.poolState = STATUS_WORKING;    // set the working state
                    }
                }
                fireBegin();
                while (task != null && pool.poolState != STATUS_SHUTDOWN) {
                    if (traceOn) {
                        pool.logEventWithArg("{0} <begin> {1}", label, task.getName());
                    }

                    try {
                        runTask(this, task);
                        if (traceOn) {
                            pool.logEventWithArg("{0} <end> {1}", label, task.getName());    
                        }

                        // A null from take ends the loop after a shutdown.
                        task = pool.take(this);
                    }
                    catch (ThreadDeath exit) {
                    }
                }
                fireEnd();
                if (traceOn) {
                    pool.logEvent("{0} <exit>", label);
                }
            }
            catch (Throwable e) {
                saved = e;
                throw e;
            }
            finally {
                if (el != null) {
                    if (saved != null) {
                        try { el.close(); } catch (Throwable e) { saved.addSuppressed(e); }
                    }
                    else
                        el.close();
                }        
            }
        }
        
        public void stopAndJoin()
        {
            try {
                Object monitor = new Object();
                boolean joined = thread.isAlive();
                // The 10-second limit is 1000 * 10 milliseconds.
                long max = System.currentTimeMillis() + 1000 * 10; // in 10 seconds
                while (joined) {
                    if (System.currentTimeMillis() > max) {
                        // The worker is interrupted only after the limit, and the join does not
                        // wait afterwards.
                        thread.interrupt();
                        break;
                    }
                    StringUtils.waitOn(monitor, 20);
                    joined = thread.isAlive();
                }
                
                if (pool.isTraceEnabled()) {
                    pool.logEvent("[{0}] interrupt", label);
                }
            }
            catch (ThreadDeath saved) {
            }
            catch (Exception e) {
            }
        }

        private void runTask(Tag tag, Task task)
        {
            synchronized (monitorLock) {
                fireTaskBegin(task);
                try {
                    if (pool.isTraceEnabled()) {
                        // Logs this.task, which is the same task as the one passed in.
                        pool.logEventWithArg("{0} <exe> {1}", label, this.task.getName());
                    }
                    task.run(this);
                }
                catch (ThreadDeath e) {
                }
                catch (Exception e) {
                    fireTaskError(task, e);
                }
                catch (Throwable e) {
                    fireTaskError(task, DbException.wrap(e, ErrorCategory.CORE));
                }
                finally {
                    try {
                        fireTaskEnd(task);
                    }
                    finally {
                        // Counted as completed in every case, including on ThreadDeath or an
                        // error.
                        pool.recordCompletion();
                    }
                }
            }
        }

        private void fireStarted()
        {
            if (workerListener != null) {
                workerListener.onStart(this);
            }
        }

        private void fireBegin()
        {
            if (workerListener != null) {
                workerListener.onFinish(this);
            }
        }

        private void fireEnd()
        {
            if (workerListener != null) {
                workerListener.onCancel(this);
            }
        }

        private void fireTaskBegin(Task task)
        {
            if (workerListener != null) {
                workerListener.onTaskStart(this, task);
            }
        }

        private void fireTaskEnd(Task task)
        {
            if (workerListener != null) {
                workerListener.onTaskFinish(this, task);
            }
        }

        private void fireTaskError(Task task, Exception ex)
        {
            if (workerListener != null) {
                workerListener.onTaskError(this, task, ex);
            }
        }
    }
    
    static class Monitors
    {
        public static void notifyOne(Object lock)
        {
            // Must be called while holding the lock, as Object.notify requires.
            lock.notify();
        }

        public static void awaitMonitor(Object lock)
        {
            try {
                // An interrupt is logged and then returns like a normal wakeup.
                lock.wait();
            }
            catch (InterruptedException e) {
                ErrorLogger.logError(e);
            }
        }        
    }
}
