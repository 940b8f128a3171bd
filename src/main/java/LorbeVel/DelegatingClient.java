package LorbeVel;

/**
 * LogSink5 that forwards every callback to an optional listener and sends commands through its own
 * ProtocolClient.
 */
public class DelegatingClient implements LogSink5 {
    private ProtocolClient client = null;
    private ClientListener listener = null;

    public DelegatingClient() {
        this((ClientListener) null);
    }

    public DelegatingClient(ClientListener listener) {
        this(listener, (Object) null);
    }

    public DelegatingClient(ClientListener listener, Object sourceEvent) {
        this.listener = null;
        this.listener = listener;
        try {
            // The client reports back to this object, and events use sourceEvent as their source
            // unless it is null.
            this.client = new ProtocolClient(this, sourceEvent != null ? sourceEvent : this);
            // The initializing flag is set while defaults are applied and cleared after the try.
            this.client.initializing = true;
            this.client.setDebug(false);
            this.client.setHost("");
            this.client.setPassword("");
            this.client.setConnectTimeout(0);
            this.client.setReadTimeout(0);
            this.client.setCharset("");
            this.client.setDatabase("");
            this.client.setLocale("");
            this.client.setBufferSize(0);
            // All defaults are empty or zero except a 60 timeout.
            this.client.setTimeout(60);
            this.client.setMaxSize(0L);
            this.client.setPrefix("");
            this.client.setSuffix("");
        } catch (SshException ignored) {
        }

        // If the ProtocolClient constructor threw, client is still null here and this line throws
        // NullPointerException.
        this.client.initializing = false;
    }

    public void sendCommand(String command) {
        try {
            this.client.send(new Certificate2(command));
        } catch (SshException e) {
            // Send failures reach callers unchecked as RuntimeCryptoException.
            throw new RuntimeCryptoException(e);
        }
    }

    public void sendCommandWithArgs(int reason, String command, String args, String path) {
        try {
            this.client.send(new Certificate2(reason, command, args, path));
        } catch (SshException e) {
            throw new RuntimeCryptoException(e);
        }
    }

    public String query(String pathInfo) {
        try {
            return this.client.query(pathInfo);
        } catch (SshException e) {
            throw new RuntimeCryptoException(e);
        }
    }

    @Override
    public void logMessage(int level, String message) {
        // Every callback does nothing when there is no listener; the same null guard appears in
        // each method below.
        if (this.listener != null) {
            this.listener.logMessage(level, message);
        }

    }

    @Override
    public void logEntry(String name, int code, String text) {
        if (this.listener != null) {
            this.listener.logEntry(name, code, text);
        }

    }

    @Override
    public void logWarning(int code, String text) {
        if (this.listener != null) {
            this.listener.logWarning(code, text);
        }

    }

    @Override
    public void setLevel(int level) {
        if (this.listener != null) {
            this.listener.setLevel(level);
        }

    }

    @Override
    public void logError(int code, String text) {
        if (this.listener != null) {
            this.listener.logError(code, text);
        }

    }

    @Override
    public void setProperty(String name, String value) {
        if (this.listener != null) {
            this.listener.setProperty(name, value);
        }

    }

    @Override
    public void logPair(int code, String name, String value) {
        if (this.listener != null) {
            this.listener.logPair(code, name, value);
        }

    }

    @Override
    public void fillFlags(String name, boolean[] flags) {
        if (this.listener != null) {
            this.listener.fillFlags(name, flags);
        }

    }

    @Override
    public void addRecord(String name, String value, String detail, String path, String extra, boolean flag) {
        if (this.listener != null) {
            this.listener.addRecord(name, value, detail, path, extra, flag);
        }

    }

    @Override
    public void write(byte[] buffer, String ownerName, String mimeType, String fileName, boolean[] append) {
        if (this.listener != null) {
            this.listener.write(buffer, ownerName, mimeType, fileName, append);
        }

    }

    @Override
    public void onMessage(String msg) {
        if (this.listener != null) {
            this.listener.onMessage(msg);
        }

    }

    @Override
    public void clearLevel(int level) {
        if (this.listener != null) {
            this.listener.clearLevel(level);
        }

    }

    @Override
    public void logTriple(String name, int code, String text) {
        if (this.listener != null) {
            this.listener.logTriple(name, code, text);
        }

    }

    @Override
    public void writeBlock(int direction, long total, int count, byte[] data) {
        if (this.listener != null) {
            this.listener.writeBlock(direction, total, count, data);
        }

    }
}
