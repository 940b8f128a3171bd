package LorbeVel;

public class ConnectorException extends Exception {
    private String source;
    private String fullMessage;

    /** For subclasses that carry their own state (SqlStateException). */
    protected ConnectorException() {
    }

    public ConnectorException(String component, String msg) {
        super(msg);
        source = component;
        // A null component becomes an empty prefix; for example component "Auth" and message
        // "denied" give "Auth -- denied".
        fullMessage = (component == null ? "" : component) + " -- " + msg;
    }

    public ConnectorException(String component, String msg, Throwable cause) {
        super(msg, cause);
        source = component;
        fullMessage = (component == null ? "" : component) + " -- " + msg;
    }

    /**
     * Takes the full message as given; nothing is built from the component.
     */
    public ConnectorException(String component, String msg, String fullMsg) {
        super(msg);
        source = component;
        fullMessage = fullMsg;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public void setFullMessage(String msg) {
        fullMessage = msg;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        // With no source the plain message is returned; otherwise the source goes in brackets in
        // front of it.
        if (source == null || source.equals("")) {
            return getMessage();
        }
        return "[" + source + "] " + getMessage();
    }
}
