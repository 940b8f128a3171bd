package LorbeVel;

/**
 * Session channel state plus lifecycle hooks. The on* methods do nothing unless overridden.
 */
public class SessionBase extends SshChannel
{
    protected boolean open;
    protected boolean started;
    protected int stateCode;
    protected String label;
    protected int errorCode;
    protected SessionConnection target;
    protected Object handle;
    protected SshException lastError;
    
    public SessionBase(final String s) {
        this(null, "session", s);
    }
    
    public SessionBase(final SshConnection sshConnection, final String s, final String s2) {
        super(sshConnection, s, s2);
        this.open = false;
        this.started = false;
        this.stateCode = 0;
        this.label = "";
        this.errorCode = 0;
        this.target = null;
        this.handle = null;
        this.lastError = null;
    }
    
    public void setOpen(final boolean open) {
        this.open = open;
    }
    
    public boolean isOpen() {
        return this.open;
    }
    
    public boolean isStarted() {
        return this.started;
    }
    
    public int getErrorCode() {
        return this.errorCode;
    }
    
    /**
     * This stores the error but does not set errorCode.
     */
    public void setError(final int n, final String s) {
        this.lastError = new SshException(n, s);
    }
    
    public void onOpen() {
    }
    
    public void onSubAttach(final SessionBase sessionBase) {
    }
    
    public void onClose() {
    }
    
    public void onReset() {
    }
    
    public void onRead(final SshPacket sshPacket) {
    }
    
    public void onWrite(final String s, final SshPacket sshPacket, final boolean[] array) {
    }
    
    public void onFinish(final SshPacket sshPacket) {
    }
    
    /**
     * Registers this channel in the connection's map keyed by the channel id as a string. A
     * PassiveSession is left out of registerChannel.
     */
    public void attach(final SessionConnection connection) {
        this.started = true;
        this.target = connection;
        this.handle = this.target.handle;
        this.setConnection((SshConnection)connection);
        this.setClosed(false);
        this.setEof(false);
        TimeSource.mapPut(connection.getChannels(), "" + this.getChannelId(), this);
        if (!(this instanceof PassiveSession)) {
            ((SshConnection)connection).registerChannel((SshChannel)this, (Object[])null);
        }
    }
    
    /**
     * Clears the state and the connection, but leaves the entry in the connection's channel map.
     */
    public void detach() {
        this.started = false;
        this.open = false;
        this.stateCode = 0;
        this.errorCode = 0;
        this.target = null;
        this.handle = null;
        this.lastError = null;
        this.setConnection((SshConnection)null);
    }
}
