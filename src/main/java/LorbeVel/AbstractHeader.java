package LorbeVel;

/**
 * One SOAP header block (or a SOAP request held as text): its element name and XML text. An
 * internal header is made by a component for its own use.
 */
class AbstractHeader {
    private final Object owner;
    private final Object config;
    private boolean internal;
    private String name = "";
    private String requestText = "";
    private boolean autoCommit = true;
    private boolean defaultAutoCommit = true;

    AbstractHeader(Object owner, Object config) {
        this.owner = owner;
        this.config = config;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getRequestText() {
        return requestText;
    }

    public void setRequestText(String text) {
        this.requestText = text == null ? "" : text;
    }

    /** Drops the text the header holds. */
    public void release() {
        name = "";
        requestText = "";
    }

    /** Returns the header to its first state, auto-commit to its default. */
    public void reset() {
        release();
        internal = false;
        autoCommit = defaultAutoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setDefaultAutoCommit(boolean defaultAutoCommit) {
        this.defaultAutoCommit = defaultAutoCommit;
    }
}
