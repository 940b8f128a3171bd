package LorbeVel;

/**
 * Logging sink with several overloads that differ only in argument order. Check which one a call
 * site binds to.
 */
public interface Logger5 {
    public void log(String category, int level, String message);

    public void log(int level, String message, String category);

    public void log(int level, String message);

    public void log(String category, int level, byte[] data, String description, String direction, String encoding, boolean[] state);

    public void log(int level, String message, int number, String detail, boolean flag);
}
