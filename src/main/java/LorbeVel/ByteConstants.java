package LorbeVel;

/**
 * Constants and per-thread flags shared by the byte, crypto and protocol classes; classes that
 * extend it see them by their short names (EMPTY_BYTES).
 */
public class ByteConstants {
    /** The empty byte array, used for "no data" instead of null. */
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] EMPTY = EMPTY_BYTES;
    public static final byte[] bC = EMPTY_BYTES;
    public static final byte[] DEFAULT_BYTES = EMPTY_BYTES;

    /** Line terminator of log and text files. */
    public static final String LINE_END = "\r\n";

    /**
     * Whether ciphers accept keys shorter than 112 bits; off unless the application turns it on.
     */
    public static boolean allowShortKeys = false;

    /** Whether the current thread records interrupts it gets while waiting. */
    public static final ThreadLocal<Boolean> trackInterrupts = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Set when the current thread was interrupted while interrupts were tracked. */
    public static final ThreadLocal<Boolean> interrupted = ThreadLocal.withInitial(() -> Boolean.FALSE);
}
