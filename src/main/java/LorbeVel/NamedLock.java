package LorbeVel;

import java.util.Hashtable;

/**
 * Process-wide lock keyed by name; holders with the same name serialise through one shared Waiter.
 */
class NamedLock extends Stage {

  private static final Object REGISTRY_LOCK = new Object();
  private static final Hashtable<String, Waiter> locks = new Hashtable<String, Waiter>();

  private String name;

  public NamedLock(String name) throws ODataException {
    this.name = name;
  }

  @Override
  public void process(int maxWaitInMillis) throws Exception {
    Waiter lock;
    synchronized (REGISTRY_LOCK) {
      if (locks.containsKey(name)) {
        lock = locks.get(name);
      } else {
        lock = new Waiter();
        locks.put(name, lock);
      }
      // The first caller takes the lock at once while still holding the registry lock, so two
      // callers cannot both see it as available.
      synchronized (lock) {
        if (lock.available) {
          lock.available = false;
          return;
        }
      }
    }

    synchronized (lock) {
      try {
        // The wait is bounded by maxWaitInMillis; an interrupt is only logged, and the caller
        // keeps waiting until it can take the lock or the time runs out.
        long deadline = System.currentTimeMillis() + maxWaitInMillis;
        while (!lock.available) {
          long remaining = deadline - System.currentTimeMillis();
          if (maxWaitInMillis > 0 && remaining <= 0) {
            throw new ReplicationBusyException("Replicate is busy.");
          }
          waitOn(lock, maxWaitInMillis > 0 ? (int) remaining : maxWaitInMillis);
        }
        lock.available = false;
      } catch (Exception ex) {
        throw new ReplicationBusyException("Replicate is busy.");
      }
    }
  }

  @Override
  public void finish() throws Exception {
    synchronized (REGISTRY_LOCK) {
      String name = this.name;
      if (locks.containsKey(name)) {
        Waiter lock = locks.get(this.name);
        // The lock is marked free before one waiter is woken, so a new caller may take it ahead of
        // the woken one.
        synchronized (lock) {
          lock.available = true;
          notifyOne(lock);
        }
      }
    }
  }

  private static void waitOn(Object lock, int maxWaitInMillis) throws Exception {
    try {
      lock.wait(maxWaitInMillis);
    } catch (InterruptedException ex) {
      ErrorLogger.log(ex);
    }
  }

  private static void notifyOne(Object lock) throws Exception {
    lock.notify();
  }

  class Waiter {
    public Object monitor = new Object();
    public boolean available = true;
  }

}
