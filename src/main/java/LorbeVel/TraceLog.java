package LorbeVel;

/**
 * Prints traces when tracing is on and forwards them to a handler.
 * 
 */
public class TraceLog {

  private static boolean tracing = false;

  private static EventCallback handler;

  /**
   * Trace a named action.
   * 
   * @param name
   * @param args
   */
  public static void trace(String name, Object... args) {
    if (tracing) {
      System.out.println(String.format("%1$-30s, %2$s", name, formatArgs(args)));
    }
    if (handler != null) {
      handler.dispatch(name, args);
    }
  }

  /**
   * Convert the method arguments to string for logging.
   * 
   * @param args
   * @return the arguments in brackets, separated by commas
   */
  public static String formatArgs(Object[] args) {
    if (args == null) {
      return "null";
    }

    // iMax is the last index, so an empty array gives -1. For {1,"a"} the result is "[1, a]".
    int iMax = args.length - 1;
    if (iMax == -1) {
      return "[]";
    }

    StringBuilder b = new StringBuilder();
    b.append('[');
    // The loop has no bound. It ends by returning at the last index, which the empty check
    // guarantees exists.
    for (int i = 0;; i++) {
      b.append(args[i]);
      if (i == iMax) {
        return b.append(']').toString();
      }
      b.append(", ");
    }
  }
}
