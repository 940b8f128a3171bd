package LorbeVel;

/**
 * Unit of work that takes no arguments and returns nothing.
 */
public interface Task {
   public void run();
   }
