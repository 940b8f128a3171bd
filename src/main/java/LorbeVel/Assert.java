package LorbeVel;

import java.util.Hashtable;

public abstract class Assert {

    private final static ThreadLocalValue<String> currentName = new ThreadLocalValue<>();
    private final static Hashtable<String, Assert> registry = new Hashtable<String, Assert>();

    /**
     * Looks up the assertion bound to this thread's registered name. With no name or no entry, it
     * returns the shared instance.
     */
    public static Assert current() {
        String threadNameAndID = currentName.get();
        Assert a = threadNameAndID == null ? null : registry.get(threadNameAndID);
        return a == null ? SharedInstanceHolder.getInstance() : a;
    }

    /**
     * Signals failure
     */
    public void fail(String message) throws ODataException {
        throw new ProtocolException(message);
    }

    /**
     * Signals failure with some expected/actual comparison
     */
    public void fail(String message, String expected, String actual) throws ODataException {
        StringBuilder message2 = new StringBuilder();
        // The given message comes first, then the actual and expected values, each on its own
        // CRLF-separated line.
        message2.append("\r\nActual: ").append(actual).append("\r\nExpected: ").append(expected).append("\r\n");
        message = message + message2;
        throw new ProtocolException(message.toString());
    }

    public void fail(Exception ex) throws ODataException {
        // Wraps the exception into the framework's error type rather than rethrowing it unchanged.
        throw ErrorFactory2.wrap((Throwable) ex);
    }

}
