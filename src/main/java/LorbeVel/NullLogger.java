package LorbeVel;

/**
 * Logger that drops everything; one shared instance, never enabled, so callers checking isEnabled
 * skip work.
 */
public class NullLogger implements Logger4 {
  private static NullLogger INSTANCE = new NullLogger();

  private NullLogger() {
  }

  public static NullLogger getInstance() {
    return INSTANCE;
  }

  @Override
  public int getLevel() {
    return 0;
  }

  @Override
  public boolean isLoggable(int level, LogCategory packet) {
    return false;
  }

  @Override
  public void log(int level, LogCategory packet, MessageSupplier entry) {
  }

  @Override
  public void log(int level, LogCategory packet, String format, Object... args) {
  }

  @Override
  public void dump(int level, LogCategory packet, byte[] data, int offset, int length) {
  }

  @Override
  public void log(int level, LogCategory packet, Throwable error) {
  }
}
