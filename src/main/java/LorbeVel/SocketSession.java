package LorbeVel;

import java.net.Socket;

class SocketSession extends SocketSessionBase {
    private CallbackReceiver transport = null;

    private boolean connected = false;

    /**
     * Threaded with a 64 KiB buffer, bound to the reader that later receives event pumping and
     * outgoing messages.
     */
    public SocketSession(CallbackReceiver w, Object ses) {
        super(w, ses);
        this.transport = w;
        setThreaded(true);
        setBufferSize(65536);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Always drains and resets first, so reopening a live session drops its existing connections.
     * An empty url keeps the current local host.
     */
    public void open(String url, int timezone) throws SshException {
        drain();
        reset();
        if (!StringUtil.isEmpty(url)) {
            setLocalHost(url);
        }
        setReuseAddress(true);
        setListening(true);
        setAccepting(true);
    }

    /**
     * Clears the connected flag first so dispatchData ignores data that arrives while draining.
     */
    public void drain() throws SshException {
        this.connected = false;
        setAccepting(false);
        closeConnections(false, false);
        // wait until all pending work is done
        while (!isIdle()) {
            this.transport.processEvents();
            pause(20);
        }
        setListening(false);
    }

    public void sendMessage(String s, String text, String dateFormat) {
        this.transport.sendMessage(s, text, dateFormat);
    }

    @Override
    protected SessionBase2 createHandler(Socket s, String access) {
        return new HttpRequestReader(this, s, this.config, access);
    }

    @Override
    protected void releaseSession(Object session) {
        HttpRequestReader m = (HttpRequestReader) session;
        // Closed under the reader's own lock so the close cannot interleave with other work
        // guarded by that lock.
        synchronized (m.getLock()) {
            m.close(true, false);
        }
    }

    @Override
    protected void dispatchData(String form, byte[] buffer, boolean end) {
        // Data that arrives while disconnected is silently discarded.
        if (this.connected)
            sessionFor(form).onData(buffer, end);
    }

    @Override
    protected boolean isReusable() {
        return true;
    }

    @Override
    protected void markHandled(String ra, int cutout, boolean[] result) {
        // Every request is reported handled.
        result[0] = true;
    }

    private HttpRequestReader sessionFor(Object cl) {
        Object res = lookupConnection(cl);
        return (HttpRequestReader) res;
    }
}
