package LorbeVel;

/**
 * Unit of work a ThreadPool runs on one of its workers.
 */
public interface Task {
   /** Runs the task on the worker (tag) that took it. */
   public void run(Tag tag) throws Exception;

   /** The name the pool logs the task by. */
   default String getName() {
      return getClass().getSimpleName();
   }
   }
