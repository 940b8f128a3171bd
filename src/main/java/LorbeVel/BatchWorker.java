package LorbeVel;

import java.util.Calendar;
import java.util.Vector;

/**
 * Abstract class to process batch items
 */
abstract class BatchWorker implements Runnable {
  /**
   * Shared by all subclasses.
   */
  protected static Object LOCK = new Object();

  /**
   * An interrupt is logged and ends the wait early; the interrupt flag is not restored.
   */
  private static void waitFor(Object x, int timeout) {
    try {
      x.wait(timeout);
    } catch (InterruptedException ignore) {
      ErrorLogger.log(ignore);
    }
  }

  private static long now() {
    return Calendar.getInstance().getTimeInMillis();
  }

  private Vector queue;
  protected String name;
  private boolean stopped;
  private String label;

  /**
   * Constructor
   * 
   * @param messageLabel
   *        a label to print for logging
   */
  public BatchWorker(String messageLabel, String queueName, Vector queue) {
    // Names the log output only; run() stops at once if queueName is blank.
    this.label = messageLabel;
    this.name = queueName;
    this.queue = queue;
    this.stopped = false;
  }

  // ---------------------------------------------------------------------------
  // Runnable implementation
  // ---------------------------------------------------------------------------

  @Override
  public void run() {
    // Without a queue name the worker ends before onStart is called.
    this.stopped = false;

    if (StringUtils.isBlank(name)) {
      this.stopped = true;
      return;
    }

    try {
      onStart();

      boolean done = false;
      // The worker leaves after 2000 ms without items; each non-empty batch moves the deadline
      // forward.
      long deadline = now() + 2000;

      while (!done) {
        // done is read before the batch is taken, so a stop request still lets one more batch be
        // processed.
        done = this.stopped;

        Vector items = null;

        synchronized (queue) {
          // The queue is copied and cleared under its lock so producers are held up only briefly
          // while items are processed.
          items = (Vector) queue.clone();
          queue.clear();
        }

        int count = items.size();

        if (now() > deadline && count == 0) {
          break;
        }

        for (int i = 0; i < count; i++) {
          QueuedMessage item = (QueuedMessage) items.get(i);

          // lastRecord is true for the final item of each batch, not for the final item overall.
          try {
            processItem(item.getType(), item.getValue(), i == (count - 1));
          } catch (Exception e) {
            ErrorLogger.log(e);
          }
        }

        synchronized (queue) {
          if (this.stopped && done)
            break;

          if (count==0) {
            // An empty poll waits up to 100 ms on the queue, so a notify on the queue wakes it
            // sooner.
            waitFor(queue, 100);
          } else {
            deadline = now() + 2000;
          }
        }
      }
    } catch (Exception ignore) {
      ErrorLogger.log(ignore);
    } finally {
      try {
        onFinish();
        this.stopped = true;
      } catch (Exception ignore) {
      }
    }
  }

  public void stop() {
    this.stopped = true;
  }

  protected abstract void onStart() throws Exception;

  protected abstract void processItem(int messageType, String messageText, boolean lastRecord) throws Exception;

  protected abstract void onFinish() throws Exception;

  protected String getLabel() {
    return label;
  }
}
