package LorbeVel;

public class ConnectionProperties2 implements Cloneable {
    private TextBuffer3 hostName;
    private TextBuffer3 userName;
    private TextBuffer3 password;
    private TextBuffer3 databaseName;
    private TextBuffer3 serverName;
    /**
     * Port and timeout default to 0 until they are set.
     */
    private int port;
    private long timeout;

    public ConnectionProperties2()
    {
        // Text fields are held in buffers and never null, so the getters return whatever getValue
        // gives for an unset buffer.
        hostName = new TextBuffer3();
        userName = new TextBuffer3();
        password = new TextBuffer3();
        databaseName = new TextBuffer3();
        serverName = new TextBuffer3();
    }

    public String getHostName() {
        return hostName.getValue();
    }

    public String getUserName() {
        return userName.getValue();
    }

    public String getPassword() {
        return password.getValue();
    }

    public String getDatabaseName() {
        return databaseName.getValue();
    }

    public String getServerName() {
        return serverName.getValue();
    }

    public int getPort() {
        return port;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setHostName(final String hostName) {
        this.hostName.setValue(hostName);
    }

    public void setUserName(final String userName) {
        this.userName.setValue(userName);
    }

    public void setPassword(final String password) {
        this.password.setValue(password);
    }

    public void setDatabaseName(final String databaseName) {
        this.databaseName.setValue(databaseName);
    }

    public void setServerName(final String serverName) {
        this.serverName.setValue(serverName);
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    // ---- a part of a multipart upload, as the object-store connections list it ----

    private int partNumber;
    private String name = "";
    private String lastModified = "";
    private long size;
    private String eTag = "";
    private String ownerId = "";
    private String ownerName = "";

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    @Override
    public Object clone() throws
			     CloneNotSupportedException {
	ConnectionProperties2 copy = (ConnectionProperties2) super.clone();
	copy.hostName = TextBuffer3.copyOf(hostName);
	copy.userName = TextBuffer3.copyOf(userName);
	copy.password = TextBuffer3.copyOf(password);
	copy.databaseName = TextBuffer3.copyOf(databaseName);
	copy.serverName = TextBuffer3.copyOf(serverName);
	return copy;
    }

}
