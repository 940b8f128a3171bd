package LorbeVel;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * The server side of an FTP control connection: it parses the client
 * commands and sends the replies.
 */
public class FtpSession extends SessionBase2 {
    /**
     * The line terminator is used in file listings and response messages.
     */
    public String lineTerminator = "\r\n";

    /**
     * The data connection that carries MLSD, NLST, LIST data and RETR,
     * STOR, STOU, APPE file content.
     */
    private DataConnection dataConnection = null;

    /**
     * The FileEntry that represents the authenticated session user.
     */
    private FileEntry user = null;

    /**
     * The server that handles this session.
     */
    private FtpServer server = null;

    /**
     * The user name represents the session user.
     */
    private String userName = "";

    private int dataTimeout = 0;

    /**
     * Whether MODE Z was accepted for this session.
     */
    private boolean zModeEnabled = false;

    /**
     * The MODE Z compression level.
     */
    private int compressionLevel = 7;

    /**
     * Whether AUTH TLS has been accepted on the control connection.
     */
    private boolean tlsActive = false;
    
    /**
     * Whether the user is logged in.
     */
    private boolean loggedIn = false;
    
    /*
     * Session Common Properties.
     */
    
    /**
     * The session ID which uniquely identifies this session.
     */
    private String sessionId = "";

    /**
     * The session current directory.
     */
    private String currentDirectory = "/";

    /**
     * The path named by the last file command, used by RNTO as the source.
     */
    private String pendingPath = "";

    /**
     * The current user remote IP address.
     */
    private String remoteAddress = "";

    /**
     * The current user remote IP port.
     */
    private int remotePort = 0;

    /**
     * The idle time of the data connection and the read/write operation.
     */
    private int idleTimeout = 0;

    private boolean utf8Enabled = true;

    /**
     * The last FTP command received from the client.
     */
    private String lastCommand = "";

    /*
     * Automatic Usage Properties.
     */
    /**
     * The current transfer type set by TYPE: 1 for ASCII, 2 for binary.
     */
    private int transferType = 2;

    /**
     * The current uploading/downloading path.
     * 上传下载的当前路径
     */
    private String transferPath = null;

    /**
     * The corresponding local file path to the virtual absolute path
     * which represents the file to be downloaded or uploaded.
     * 与上传下载关联起来的服务器端的本地路径（虚拟绝对路径）
     */
    private String localFilePath = null;

    /**
     * Whether the data connection can be secured with SSL/TLS.
     * 数据连接是否可以用SSL/TLS进行安全连接。
     */
    private boolean sslDataEnabled = true;

    /**
     * Whether the control connection can be secured with SSL/TLS.
     * 控制连接是否可以用SSL/TLS进行安全连接。
     */
    private boolean sslEnabled = true;

    /**
     * Whether the server requires the reusing of the control
     * connection's SSL session for the data connection of the session.
     * 服务器是否要求为该会话的数据连接重新使用控制连接的SSL会话。
     */
    private boolean requireReuseSession = true;

    /**
     * The FTP client read buffer size.
     */
    private int readBufferSize = 1048576;

    /**
     * The FTP client write buffer size.
     */
    private int writeBufferSize = 262144;

    /**
     * The last active time of this session, be used to
     * detect timeout sessions and remove them.
     */
    private long lastActivityTime = 0;

    /**
     * The input stream used for the next download.
     */
    private InputStream downloadStream = null;

    /**
     * The output stream used for the next upload.
     */
    private OutputStream uploadStream = null;

    /**
     * The entries collected for the current listing.
     */
    private Vector fileListing = null;

    /**
     * File content served for downloads instead of a local file.
     */
    private byte[] fileData = ByteConstants.bC;

    /**
     * Construct a default ftp server session.
     */
    public FtpSession() {
        super(null, null, null, null);
    }

    /**
     * Construct an ftp server session based on the specified
     * paramaters.
     *
     * @param server the FTP server of this session.
     * @param socket the FTP client socket connected to this session.
     * @param serverTag the value passed on to the base session.
     * @param sessionTag the value passed on to the base session.
     */
    public FtpSession(FtpServer server, Socket socket, Object serverTag,
                      String sessionTag) {
        super(server, socket, serverTag, sessionTag);

        this.server = server;
    }

    /*
     * Getter
     */

    /**
     * Returns the session ID which uniquely identifies this session.
     *
     * @return the session ID which uniquely identifies this session.
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Returns the root directory of this session.
     * The root directory is empty if there is no session user.
     *
     * @return the root directory of this session.
     */
    public String getRootDirectory() {
        return (this.user == null) ? "" : this.user.getGroup();
    }

    /**
     * Returns the home directory of this session.
     * The home directory is an absolute directory and the default value is "/".
     *
     * @return the home directory of this session.
     */
    public String getHomeDirectory() {
        return ((this.user != null) && !ByteUtil.isEmpty(this.user.getLinkTarget())) ?
               this.user.getLinkTarget() : "/";
    }

    /**
     * Returns the session current directory.
     *
     * @return the session current directory.
     */
    public String getCurrentDirectory() {
        return this.currentDirectory;
    }

    /**
     * Returns the path named by the last file command.
     *
     * @return the path named by the last file command.
     */
    public String getPendingPath() {
        return this.pendingPath;
    }

    /**
     * Returns the current user remote IP address.
     *
     * @return the current user remote IP address.
     */
    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    /**
     * Returns the current user remote IP port.
     *
     * @return the current user remote IP port.
     */
    public int getRemotePort() {
        return this.remotePort;
    }

    /**
     * Returns the idle time of the data connection and the read/write operation.
     *
     * @return the idle time of the data connection and the read/write operation.
     */
    @Override
    public int z() {
        return this.idleTimeout;
    }

    /**
     * Returns whether AUTH TLS has been accepted on the control connection.
     *
     * @return whether the control connection is secured with TLS.
     */
    public boolean isTlsActive() {
        return this.tlsActive;
    }

    /**
     * Returns whether the data connection can be secured with SSL/TLS.
     *
     * @return whether the data connection can be secured with SSL/TLS.
     */
    public boolean isSslDataEnabled() {
        return this.sslDataEnabled;
    }

    /**
     * Returns whether the control connection can be secured with SSL/TLS.
     *
     * @return whether the control connection can be secured with SSL/TLS.
     */
    public boolean isSslEnabled() {
        return this.sslEnabled;
    }

    /**
     * Returns whether the server requires the reusing of the
     * control connection's SSL session for the data connection of the session.
     *
     * @return whether the server requires the reusing of the
     *         control connection's SSL session for the data connection of
     *         the session.
     */
    public boolean isRequireReuseSession() {
        return this.requireReuseSession;
    }

    /**
     * Returns the file content served for downloads.
     *
     * @return the file content served for downloads.
     */
    public byte[] getFileData() {
        return this.fileData;
    }

    /*
     * Setter
     */

    /**
     * Returns the logging level of the server, or 0 without a server.
     *
     * @return the logging level of the server.
     */
    @Override
    public int at() {
        return (this.server == null) ?
                0 : this.server.getLogLevel();
    }

    /**
     * Sets the session ID which uniquely identifies this session.
     *
     * @param sessionId the session ID which uniquely identifies this session.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Sets the session current directory.
     *
     * @param currentDirectory the session current directory.
     */
    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    /**
     * Sets the current user remote IP address.
     *
     * @param remoteAddress the current user remote IP address.
     */
    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * Sets the current user remote IP port.
     *
     * @param remotePort the current user remote IP port.
     */
    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Sets the idle time of the data connection and the read/write operation.
     *
     * @param idleTimeout the idle time of the data connection and the
     *                    read/write operation.
     */
    @Override
    public void i(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * Sets whether the server requires the reusing of the
     * control connection's SSL session for the data connection of the session.
     *
     * @param requireReuseSession whether the server requires the reusing of the
     *         control connection's SSL session for the data connection of
     *         the session.
     */
    public void setRequireReuseSession(boolean requireReuseSession) {
        this.requireReuseSession = requireReuseSession;
    }

    /**
     * Sets the FTP client read buffer size.
     *
     * @param readBufferSize the FTP client read buffer size.
     */
    public void setReadBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
    }

    /**
     * Sets the FTP client write buffer size.
     *
     * @param writeBufferSize the FTP client write buffer size.
     */
    public void setWriteBufferSize(int writeBufferSize) {
        this.writeBufferSize = writeBufferSize;
    }

    /**
     * Sets the file content served for downloads.
     *
     * @param fileData the file content served for downloads.
     */
    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    /**
     * Copies the session properties to a new session.
     *
     * @return the cloned object.
     */
    @Override
    public Object clone() {
        FtpSession clone = new FtpSession();

        // copy All Properties
        clone.sessionId = this.sessionId;
        clone.currentDirectory = this.currentDirectory;
        clone.pendingPath = this.pendingPath;
        clone.remoteAddress = this.remoteAddress;
        clone.remotePort = this.remotePort;
        clone.idleTimeout = this.idleTimeout;
        clone.utf8Enabled = this.utf8Enabled;
        clone.lastCommand = this.lastCommand;
        clone.transferType = this.transferType;
        clone.sslDataEnabled = this.sslDataEnabled;
        clone.sslEnabled = this.sslEnabled;

        return clone;
    }

    /*
     * User Management
     */

    /**
     * Set the authenticated session user, authorized user or connected client.
     * It also sets the session's FTP home directory as current directory.
     *
     * @param user the authenticated session user, authorized user or
     *             connected client.
     */
    public void setUser(FileEntry user) {
        this.user = user;

        this.currentDirectory = getHomeDirectory();
        this.pendingPath = "";

        if (user != null) {
            String path = user.getPath();

            if (!ByteUtil.isEmpty(path)
                    && path.length() > this.currentDirectory.length()
                    && path.startsWith(this.currentDirectory)) {
                // The user's path lies below the home directory.
                this.currentDirectory = path;
            }
        }
    }

    /**
     * Returns the FileEntry that represents the authenticated session user,
     * authorized user or connected client.
     *
     * @return the FileEntry that represents the authenticated session user,
     *         authorized user or connected client.
     */
    public FileEntry getUser() {
        return this.user;
    }

    /**
     * The last active time of this session, be used to
     * detect timeout sessions and remove them.
     *
     * @return The last active time of this session.
     */
    public long getLastActivityTime() {
        if (this.dataConnection != null && !this.dataConnection.n()) {
            this.lastActivityTime =
                    System.currentTimeMillis();
        }
        
        return this.lastActivityTime;
    }

    /*
     * Core Functions
     */

    /**
     * Disconnects the current user connection.
     * This is a disconnect by the server.
     */
    public void disconnect() {
        if (this.transferPath != null && this.dataConnection != null) {
            closeDataConnection(210, "Disconnected by the server.");
        } else {
            sendReply(421, "Disconnected by the server.");
        }

        i(5);
        d(false);
    }

    /**
     * Receives the FTP client data and processes the FTP command.
     *
     * @param recvBuffer the buffer that is received from the socket read
     *                   operation.
     * @param endOfStream whether the socket read operation has
     *                    reached the end of the stream.
     */
    @Override
    public void a(byte[] recvBuffer, boolean endOfStream) {
        String commandLine = ByteUtil.decodeUtf8(recvBuffer);

        processCommand(commandLine);
    }

    /**
     * Sends the FTP server reply with a space after the status code.
     *
     * @param statusCode the status code of the FTP server reply.
     * @param message the message of the FTP server reply.
     */
    public void sendReply(int statusCode, String message) {
        sendMessage(statusCode, message, true);
    }

    /**
     * Sends the FTP server reply to the client.
     *
     * @param statusCode the status code of the FTP server reply.
     * @param message the message of the FTP server reply.
     * @param withSpace whether includes a space between the status
     *                  code and the message.
     */
    public void sendMessage(int statusCode, String message, boolean withSpace) {
        this.lastActivityTime = System.currentTimeMillis();

        if (statusCode > 0) {
            message = statusCode +
                     ((withSpace) ? " " : "") +
                     message;
        }

        // Send
        byte[] sendBuffer = ByteUtil.toBytes(message + this.lineTerminator);

        // Append to the send buffer.
        m(sendBuffer);

        // Log server reply.
        this.server.d(getSessionId(), 1, message);
        if (at() >= 2) {
            this.server.logEvent(getSessionId(),
                                    2,
                                    "Send " + message,
                                    "PITrail");
        }
    }

    /**
     * Process the FTP command or argument sent from the client.
     *
     * @param commandLine the FTP command or argument.
     */
    public void processCommand(String commandLine) {
        this.lastActivityTime = System.currentTimeMillis();

        // Only a single trailing CRLF is stripped; a line ending in a bare LF keeps it, and the LF
        // then becomes part of the command or the argument.
        if (commandLine.endsWith("\r\n")) {
            commandLine = commandLine.substring(0,
                                commandLine.length() - 2);
        }

        // Tokenize
        String[] tokens = null;

        // Splits only at the first space, so the argument keeps any further spaces, as in a file
        // name like "my file.txt". A leading space gives index 0 and, like no space at all, leaves
        // the whole line as the command with no argument.
        int firstSpace = commandLine.indexOf(" ");
        if (firstSpace <= 0) {
            // No tokens
            tokens = new String[] {commandLine};
        } else {
            // Command
            tokens = new String[] {commandLine.substring(0, firstSpace),
                                commandLine.substring(firstSpace + 1)};
        }

        // Command
        int tokenCount = tokens.length - 1;

        String ftpCommand = tokens[0];
        String ftpArgument = (tokenCount > 0) ? tokens[1] : "";
        String logCommand = commandLine;

        // Set Last Command
        this.lastCommand = ftpCommand;

        // Only the text that is logged is masked; the password in the argument still goes to
        // authentication.
        if (cd()
                && ftpCommand.equals("PASS")) {
            // When enabled, session logs do not include passwords for FTP commands.
            logCommand = ftpCommand + " " + "******";
        }

        // Log client command.
        this.server.d(getSessionId(), 0, logCommand);

        if (at() >= 2) {
            this.server.logEvent(getSessionId(),
                                    2,
                                    "Recv " + logCommand,
                                    "PITrail");
        }

        // Check commands availability when uploading/downloading.
        if (this.transferPath != null && !ftpCommand.equals("ABOR")) {
            sendReply(503, "Bad sequence of commands.");

            return;
        }

        // Check commands available for un-logged user.
        // 验证未登陆的命令
        if (!this.loggedIn
                && !ftpCommand.equals("AUTH")
                && !ftpCommand.equals("CLNT")
                && !ftpCommand.equals("FEAT")
                && !ftpCommand.equals("HELP")
                && !ftpCommand.equals("NOOP")
                && !ftpCommand.equals("OPTS")
                && !ftpCommand.equals("PASS")
                && !ftpCommand.equals("PBSZ")
                && !ftpCommand.equals("PROT")
                && !ftpCommand.equals("QUIT")
                && !ftpCommand.equals("SYST")
                && !ftpCommand.equals("USER")) {
            // Not Logged In
            sendReply(530, "Please log in with USER and PASS first.");

            return;
        }

        // Data transfer commands need a data connection opened by PASV, EPSV, PORT or EPRT.
        if (this.dataConnection == null
                && (ftpCommand.equals("RETR") || ftpCommand.equals("STOR")
                    || ftpCommand.equals("APPE") || ftpCommand.equals("STOU")
                    || ftpCommand.equals("LIST") || ftpCommand.equals("NLST")
                    || ftpCommand.equals("MLSD"))) {
            sendReply(503, "Bad sequence of commands.");

            return;
        }

        // Evaluate Command
        if (ftpCommand.equals("ABOR")) {
            // Abort
            if (closeDataConnection(-1, "Connection closed; transfer aborted.")) {
                sendReply(226, "ABOR command successful");
            }
        } else if (ftpCommand.equals("AUTH")) {
            // AUTH TLS
            if (J() == 1) {
                // Implicit mode does not support AUTH TLS
                sendReply(421, "The TLS mode is implicit. Please change it to automatic or explicit.");
            } else if (J() == 3) {
                // TLS is not enabled
                sendReply(421, "TLS is disabled.");
            } else {
                // Switch to SSL/TLS
                sendReply(234, "Starting TLS...");
                // The flag is set before the handshake starts, so later USER and PASS checks and
                // the data connection setup see the session as TLS even if C(secureTimeout) goes
                // on to fail.
                this.tlsActive = true;

                // The secure timeout is 20 unless ag is positive, in which case af is used, and a
                // positive r_() replaces either value.
                int secureTimeout = (ag > 0) ? af : 20;
                if (r_() > 0) {
                    secureTimeout = r_();
                }
                // Secure the connection
                C(secureTimeout);
            }
        } else if (ftpCommand.equals("CLNT")) {
            // Client Name
            if (tokenCount == 0) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                sendReply(200, "Don't care");
            }
        } else if (ftpCommand.equals("OPTS")) {
            // Options
            if (tokenCount == 0) {
                sendReply(501, "Syntax error in parameters or arguments");

                return;
            }

            String[] argValues = null;
            argValues = StringUtils.split(tokens[1], true, " ", false);

            int argLength = argValues.length;
            // Only the exact tokens "UTF8 ON" and "UTF-8 ON" are matched, and the match is
            // case-sensitive; any other OPTS UTF8 form falls through to 502.
            if ((argLength == 2)
                    && (argValues[0].equals("UTF8") || argValues[0].equals("UTF-8"))
                    && argValues[1].equals("ON")) {
                sendReply(202, "UTF8 mode is always enabled. No need to send this command.");
            } else if ((argLength == 4) && argValues[0].equals("MODE")
                       && argValues[1].equals("Z")
                       && argValues[2].equals("LEVEL")) {
                // Set Z_Level
                try {
                    this.compressionLevel = (int) StringUtils.toLong(argValues[3], 0L);
                    sendReply(200, "Set MODE 'Z' LEVEL '" + this.compressionLevel + "' successfully.");
                } catch (Exception e) {
                    sendReply(501, "Syntax error in parameters or arguments"
                            + " \"" + argValues[3] + "\"");
                }
            } else {
                sendReply(502, "Command not implemented");
            }
        } else if (ftpCommand.equals("USER")) {
            // User
            if ((!this.tlsActive
                    && (J() == 4))) {
                // Require AUTH TLS
                sendReply(503, "Use AUTH first");

                return;
            }

            // USER without an argument stands for the user "anonymous".
            this.userName = (tokenCount > 0) ? tokens[1] : "anonymous";

            sendReply(331, "Password required for " + this.userName);
        } else if (ftpCommand.equals("PASS")) {
            // Password
            if ((!this.tlsActive
                    && (J() == 4))) {
                // Require AUTH TLS
                sendReply(503, "Login with USER first");

                return;
            }

            String userPassword = (tokenCount > 0) ? tokens[1] : "";

            // Success sets loggedIn, but a later failing PASS does not clear it.
            if (authenticate(this.userName, userPassword)) {
                sendReply(230, "Logged on");
                
                this.loggedIn = true;
            } else {
                sendReply(530, "Login or password incorrect");
            }
        } else if (ftpCommand.equals("PASV")) {
            // Passive
            openDataConnection(true, null);

            sendReply(227, "Entering Passive Mode " + getPassiveAddress(false));
        } else if (ftpCommand.equals("EPSV")) {
            // Extended Passive
            openDataConnection(true, null);

            sendReply(229, "Entering extended Passive Mode "
                          + getPassiveAddress(true));
        } else if (ftpCommand.equals("PORT")) {
            // Address (port)
            // Verify ActiveMode available.
            if (this.server != null && !this.server.isAllowActiveMode()) {
                // Only PORT checks whether active mode is enabled; EPRT skips that check.
                sendReply(421, "ActiveMode is disabled. Please enable it.");
            } else if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                // A null result means the argument could not be parsed. The address check that
                // follows rejects a target host other than the control client's, so a data
                // connection cannot be aimed at a third host.
                String targetAddress = parseActiveAddress(tokens[1], false);

                if (targetAddress == null) {
                    sendReply(451, "Failed to parse address \""
                                  + tokens[1] + "\".");
                } else if (!isClientAddress(targetAddress)) {
                    sendReply(500, "Illegal PORT command.");
                } else {
                    openDataConnection(false, targetAddress);

                    sendReply(200, "Entering Active Mode, PORT command successful.");
                }
            }
        } else if (ftpCommand.equals("EPRT")) {
            // Extended Address
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String targetAddress = parseActiveAddress(tokens[1], true);

                if (targetAddress == null) {
                    sendReply(451, "Failed to parse address "
                                 + "\"" + tokens[1] + "\".");
                } else if (!isClientAddress(targetAddress)) {
                    sendReply(500, "Illegal EPRT command.");
                } else {
                    openDataConnection(false, targetAddress);

                    sendReply(200, "Entering Active Mode, EPRT command successful.");
                }
            }
        } else if (ftpCommand.equals("SYST")) {
            // System
            String systemType = this.server.t();
            if (systemType.length() == 0) {
                systemType = ad;
            }

            sendReply(215, systemType);
        } else if (ftpCommand.equals("FEAT")) {
            // Features
            boolean modeZSupported = false;

            if (this.server != null) {
                modeZSupported = this.server.isAllowCompression();
            }

            // Multi-line 211 reply: the first line is "211-..." because the space after the code
            // is left out, and each feature line begins with a space. "211 END" closes the block.
            StringBuffer messageBuf = new StringBuffer();

            messageBuf.append("-Extensions supported:")
                .append(this.lineTerminator)

                // File Modified Time
                .append(" MDTM")
                .append(this.lineTerminator)

                // Resume Transfer
                .append(" REST STREAM")
                .append(this.lineTerminator)

                // Size
                .append(" SIZE")
                .append(this.lineTerminator)

                // Compressed transfer, only when the server allows it
                .append((modeZSupported) ? (" MODE Z" + this.lineTerminator) : "")

                // Machine List
                .append(" MLST type*;size*;modify*;")
                .append(this.lineTerminator)

                // Machine List
                .append(" MLSD")
                .append(this.lineTerminator)

                // AUTH TLS
                .append(" AUTH TLS")
                .append(this.lineTerminator)

                // PROT
                .append(" PROT")
                .append(this.lineTerminator)

                // PBSZ
                .append(" PBSZ")
                .append(this.lineTerminator)

                // UTF8
                .append(" UTF8")
                .append(this.lineTerminator)

                // CLNT
                .append(" CLNT")
                .append(this.lineTerminator)

                // MFMT
                .append(" MFMT")
                .append(this.lineTerminator)

                // Extended Passive
                .append(" EPSV")
                .append(this.lineTerminator)

                // Extended Address
                .append(" EPRT")
                .append(this.lineTerminator)

                // End
                .append("211 END");

            // withSpace is false so that the leading "-" of the body follows the code directly and
            // marks a multi-line reply.
            sendMessage(211, messageBuf.toString(), false);
        } else if (ftpCommand.equals("PWD")) {
            // Print Working Directory
            sendReply(257, "\"" + this.currentDirectory + "\""
                  + " is the current directory.");
        } else if (ftpCommand.equals("CWD")) {
            // Change Working Directory
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String targetDirectory = PathUtils2.a(
                    getCurrentDirectory(), tokens[1]);

                String[] errorMessage = new String[] {""};

                if (changeDirectory(getCurrentDirectory(),
                            targetDirectory, errorMessage)) {
                    sendReply(250, "\"" + getCurrentDirectory() + "\""
                                + " is the current directory.");
                } else {
                    sendReply(450, "Failed to change directory"
                                + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("CDUP")) {
            // Change Directory Up (to Parent)
            if (tokenCount != 0) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                boolean isCdUpProcessed = false;

                // Stops CDUP at the home directory. For example, with home "/a" and current
                // "/a/b", the length 4 is greater than 2, so the cut gives "/a", which is allowed;
                // from "/a" itself no step is taken.
                if (getCurrentDirectory().length() > getHomeDirectory().length()) {
                    // There is still some up directory
                    int lastSlashPos = getCurrentDirectory().lastIndexOf("/");

                    if (lastSlashPos >= 0) {
                        // Cut off the last path segment
                        String targetPath = getCurrentDirectory().substring(
                                                                0, lastSlashPos);
                        // A slash at index 0 means the parent is the root, and cutting there would
                        // give an empty string, so "/" is used instead.
                        if (lastSlashPos == 0) {
                            // Change to the root path
                            targetPath = "/";
                        }

                        // Keeps the session from moving above its home directory, even if the
                        // length check passed.
                        if (targetPath.startsWith(getHomeDirectory())) {
                            // Home folder is its prefix
                            String[] errorMessage = new String[] {""};

                            if (changeDirectory(getCurrentDirectory(),
                                        targetPath, errorMessage)) {
                                sendReply(200, "CDUP successful."
                                       + "\"" + getCurrentDirectory() + "\""
                                       + " is the current directory.");
                            } else {
                                sendReply(450, "Field to CDUP"
                                       + " - " + errorMessage[0]);
                            }

                            isCdUpProcessed = true;
                        }
                    }
                }

                if (!isCdUpProcessed) {
                    sendReply(450, "Failed to CDUP. No parent directory.");
                }
            }
        } else if (ftpCommand.equals("REST")) {
            // Restart of Interrupted Transfer (From the Specified Point)
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                // REST needs an open data connection, so PASV, EPSV, PORT or EPRT must come first.
                // A number that cannot be parsed gives 503, not 501.
                if (this.dataConnection == null
                    || this.dataConnection.n()) {
                    // No data channel
                    sendReply(503, "Bad sequence of commands.");
                } else {
                    // Start to download or upload at the request position.
                    try {
                        long restStart = StringUtils.toLong(tokens[1], 0L);
                        this.dataConnection.a(restStart);

                        sendReply(350, "Restarting at " + restStart
                                    + ". Send STOR or RETR");
                    } catch (Exception e) {
                        // Parse
                        sendReply(503, "Bad sequence of commands.");
                    }
                }
            }
        } else if (ftpCommand.equals("RETR")) {
            // File Retrieve (Downloading)
            if (tokenCount != 1) {
                // Required Filename
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);

                // Download
                String[] errorMessage = new String[] {""};
                // Store
                this.pendingPath = fileName;
                // Try to send an opening message and establish a connection.
                sendReply(150, "Opening data channel for download"
                            + " from server of file "
                            + "\"" + fileName + "\"");
                // Blocks until the data connection is open or the control connection is no longer
                // connected; only then can the transfer be prepared.
                waitForDataConnection();
                // Error Handling
                int fileStatus = prepareDownload(fileName, errorMessage);
                // Status 2, a started transfer, sends nothing here; the final reply comes from
                // onTransferComplete when the data connection ends.
                if (fileStatus == 0) {
                    sendReply(226, "Successfully transferred"
                            + " \"" + fileName + "\"");
                } else if (fileStatus == 1) {
                    sendReply(450, "Failed to download file"
                         + " \"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("STOR")) {
            // Store File (Uploading)
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);

                String[] errorMessage = new String[] {""};

                // Store
                this.pendingPath = fileName;
                sendReply(150, "Opening data channel for upload"
                            + " to server of file "
                            + "\"" + fileName + "\"");
                waitForDataConnection();

                // Error Handling
                int fileStatus = prepareUpload(fileName, /* append: */ false,
                                                    /* unique: */ false, errorMessage, null);
                if (fileStatus == 0) {
                    sendReply(226, "Successfully transferred"
                            + " \"" + fileName + "\"");
                } else if (fileStatus == 1) {
                    sendReply(450, "Failed to upload file"
                         + " \"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("APPE")) {
            // Append
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);

                String[] errorMessage = new String[] {""};

                // Store
                this.pendingPath = fileName;
                sendReply(150, "Opening data channel for upload"
                            + " to server of file "
                            + "\"" + fileName + "\"");
                waitForDataConnection();

                // Error Handling
                int fileStatus = prepareUpload(fileName, /* append: */ true,
                                                    /* unique: */ false, errorMessage, null);
                if (fileStatus == 0) {
                    sendReply(226, "Successfully transferred"
                            + " \"" + fileName + "\"");
                } else if (fileStatus == 1) {
                    sendReply(450, "Failed to upload file"
                         + " \"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("STOU")) {
            // Store Unique
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);
                String[] errorMessage = new String[] {""};

                String[] uploadingPath = new String[] {fileName};

                // Store
                this.pendingPath = fileName;
                sendReply(150, "Opening data channel for upload"
                            + " to server of file "
                            + "\"" + fileName + "\"");
                waitForDataConnection();

                // Error Handling
                int fileStatus = prepareUpload(fileName, /* append: */ true,
                                                    /* unique: */ true, errorMessage, uploadingPath);
                if (fileStatus == 0) {
                    sendReply(226, "Successfully transferred"
                            + " \"" + fileName + "\""
                            + " to "
                            + "\"" + uploadingPath[0] + "\"");
                } else if (fileStatus == 1) {
                    sendReply(450, "Failed to upload file"
                         + " \"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("MFMT")) {
            // Modify File Modified Time
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String[] argValues = StringUtils.split(tokens[1], true, " ", false);
                if (argValues.length != 2) {
                    sendReply(501, "Syntax error in parameters or arguments");
                } else {
                    String fileName = resolvePath(argValues[1]);

                    String[] errorMessage = new String[] {""};

                    // Set File Date
                    this.pendingPath = fileName;

                    // On success MFMT replies 213 and echoes the time it was given, without
                    // reading the file back.
                    if (!canAccessPath(fileName, argValues[0], errorMessage)) {
                        sendReply(450, "Failed to set modified time"
                                    + " for \"" + fileName + "\""
                                    + " - " + errorMessage[0]);
                    } else {
                        sendReply(213, "modify=" + argValues[0] + ";" + fileName);
                    }
                }
            }
        } else if (ftpCommand.equals("MDTM")) {
            // File Modified Time
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);

                String[] errorMessage = new String[] {""};
                String[] fileProps = new String[] {""};

                // File Date
                if (getFileInfo(fileName, ftpCommand, fileProps, errorMessage)) {
                    sendReply(213, fileProps[0]);
                } else {
                    sendReply(550, "Failed to get file modified time"
                         + " for "
                         + "\"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("DELE")) {
            // Delete
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);

                String[] errorMessage = new String[] {""};

                // Delete
                this.pendingPath = fileName;
                if (deleteFile(fileName, errorMessage)) {
                    sendReply(250, "File " + "\"" + fileName + "\""
                                + " was deleted successfully.");
                } else {
                    sendReply(450, "Failed to delete file"
                         + " \"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("RMD")) {
            // Remove Directory
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String directoryPath =
                    PathUtils2.a(getCurrentDirectory(), tokens[1]);

                String[] errorMessage = new String[] {""};

                // Delete Directory
                if (removeDirectory(directoryPath, errorMessage)) {
                    sendReply(250, "Directory " + "\"" + directoryPath + "\""
                                + " was deleted successfully.");
                } else {
                    sendReply(450, "Failed to remove directory"
                         + " \"" + directoryPath + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("MKD")) {
            // Make Directory
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String directoryPath =
                    PathUtils2.a(getCurrentDirectory(), tokens[1]);

                String[] errorMessage = new String[] {""};

                // Create Directory
                if (makeDirectory(directoryPath, errorMessage)) {
                    sendReply(257, "Directory " + "\"" + directoryPath + "\""
                                + " was created successfully.");
                } else {
                    sendReply(450, "Failed to create directory"
                         + " \"" + directoryPath + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("RNFR")) {
            // Rename From
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);

                // Store
                this.pendingPath = fileName;

                // With a root directory, RNFR checks that the local file exists. Without one there
                // is nothing to check, so 350 is always sent.
                if (getRootDirectory().length() > 0) {
                    File fileInstance = getLocalFile(fileName);
                    if (!fileInstance.exists()) {
                        sendReply(550, "\"" + fileName + "\""
                                 + " not found.");
                    } else {
                        sendReply(350, "\"" + fileName + "\""
                                 + " exists, ready for destination name.");
                    }
                } else {
                    // There is no local file to check.
                    sendReply(350, "\"" + fileName + "\""
                             + " exists, ready for destination name.");
                }
            }
        } else if (ftpCommand.equals("STRU")) {
            // File Structure
            if ((tokenCount == 1) && tokens[1].toUpperCase().equals("F")) {
                sendReply(200, "Set STRU 'F' successfully.");
            } else {
                sendReply(504, "STRU don't support parameters other than 'F'.");
            }
        } else if (ftpCommand.equals("MODE")) {
            // Transfer Mode
            if ((tokenCount == 1) && tokens[1].toUpperCase().equals("S")) {
                sendReply(200, "Set MODE 'S' successfully.");
            } else if ((tokenCount == 1) && tokens[1].toUpperCase().equals("Z")) {
                // Compress Mode
                boolean enabledZ = false;
                if (this.server != null) {
                    enabledZ = this.server.isAllowCompression();
                }

                if (enabledZ) {
                    // Z mode is only accepted when the server allows it; a refusal also turns off
                    // any earlier acceptance.
                    this.zModeEnabled = true;

                    sendReply(200, "Set MODE 'Z' successfully.");
                } else {
                    this.zModeEnabled = false;

                    sendReply(504, "MODE Z not enabled");
                }
            } else {
                sendReply(504, "MODE don't support parameters"
                             + " other than 'S' and 'Z'.");
            }
        } else if (ftpCommand.equals("RNTO")) {
            // Rename To
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                // The source is whatever path the last file command stored, which need not have
                // been an RNFR, since RETR, STOR, DELE and MFMT also set pendingPath.
                String pendingFileName = this.pendingPath;
                String fileName = resolvePath(tokens[1]);

                String[] errorMessage = new String[] {""};

                // Rename
                if (renameFile(pendingFileName, fileName, errorMessage)) {
                    sendReply(250, "Renamed " + "\"" + pendingFileName + "\""
                                + " to " + "\"" + fileName + "\""
                                + " successfully.");
                } else {
                    sendReply(450, "Failed to rename"
                         + " \"" + pendingFileName + "\""
                         + " to " + "\"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("SIZE")) {
            // Size
            if (tokenCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            } else {
                String fileName = resolvePath(tokens[1]);

                String[] fileProps = new String[] {""};
                String[] errorMessage = new String[] {""};

                // File Size
                if (getFileInfo(fileName, ftpCommand, fileProps, errorMessage)) {
                    sendReply(213, fileProps[0]);
                } else {
                    sendReply(450, "Failed to get size"
                         + " of "
                         + "\"" + fileName + "\""
                         + " - " + errorMessage[0]);
                }
            }
        } else if (ftpCommand.equals("TYPE")) {
            // Representation Type
            if ((tokenCount != 1) || ((!tokens[1].equals("A")) && (!tokens[1].equals("I")))) {
                sendReply(501, "Unsupported type. Supported types are 'I' and 'A'");
            } else {
                // 1 stands for ASCII and 2 for binary. The match is case-sensitive, so "a" and "i"
                // are rejected.
                this.transferType = (tokens[1].equals("A")) ? 1 : 2;

                sendReply(200, "Type set to " + tokens[1]);
            }
        } else if (ftpCommand.equals("NLST") || ftpCommand.equals("LIST")
                || ftpCommand.equals("MLSD")) {
            // Listing
            String[] listReply = new String[] {""};

            // A listing argument is taken as a path as given; options such as "-la" are not
            // removed and are resolved as a path.
            String currentWorkingDirectory = (tokenCount == 1) ?
                    tokens[1] : "";
            String fileName = resolvePath(currentWorkingDirectory);

            String[] errorMessage = new String[] {""};

            sendReply(150, "Opening data channel for directory listing"
                 + " of "
                 + "\"" + fileName + "\"");
            waitForDataConnection();

            // Listing
            if (listDirectory(ftpCommand, fileName, listReply, errorMessage)) {
                // Send the listing over the data connection.
                this.dataConnection.a(ByteUtil.toBytes(listReply[0]));
                // The listing is queued on the data connection, and the control loop is pumped
                // until it is sent, so 226 follows the data.
                while (this.dataConnection.q()) {
                    aL();
                }

                sendReply(226, "Successfully transferred"
                         + " \"" + fileName + "\"");
            } else {
                sendReply(503, "Failed to list directory"
                         + " - " + errorMessage[0]);
            }
        } else if (ftpCommand.equals("MLST")) {
            // Listing
            String[] listReply = new String[] {""};

            String currentWorkingDirectory = (tokenCount == 1) ?
                    tokens[1] : "";
            String fileName = resolvePath(currentWorkingDirectory);

            String[] errorMessage = new String[] {""};

            // Listing
            if (listDirectory(ftpCommand, fileName, listReply, errorMessage)) {
                // A code of -1 sends the MLST text as it is, without a status prefix.
                sendReply(-1, listReply[0]);
            } else {
                sendReply(503, "Failed to list directory"
                          + " - " + errorMessage[0]);
            }
        } else if (ftpCommand.equals("HELP")) {
            StringBuffer messageBuf = new StringBuffer();

            messageBuf.append("-The following commands are recognized:")
                    .append(this.lineTerminator)
                    .append(" ABOR   ADAT   ALLO   APPE   AUTH   CDUP   CLNT   CWD")
                    .append(this.lineTerminator)
                    .append(" DELE   EPRT   EPSV   FEAT   HASH   HELP   LIST   MDTM")
                    .append(this.lineTerminator)
                    .append(" MFMT   MKD    MLSD   MLST   MODE   NLST   NOOP   OPTS")
                    .append(this.lineTerminator)
                    .append(" PASS   PASV   PBSZ   PORT   PROT   PWD    QUIT   REST")
                    .append(this.lineTerminator)
                    .append(" RETR   RMD    RNFR   RNTO   SITE   SIZE   STOR   STOU")
                    .append(this.lineTerminator)
                    .append(" SYST   TYPE   USER")
                    .append(this.lineTerminator)
                    .append("214 Have a nice day.");

            sendMessage(214, messageBuf.toString(), false);
        } else if (ftpCommand.equals("ALLO")) {
            sendMessage(202, "OK", false);
        } else if (ftpCommand.equals("ACCT")) {
            sendMessage(202, "OK", false);
        } else if (ftpCommand.equals("NOOP")) {
            sendMessage(200, "OK", false);
        } else if (ftpCommand.equals("PBSZ")) {
            // This command must be issued before the PROT command.
            sendReply(200, "OK");
        } else if (ftpCommand.equals("PROT")) {
            // Data channel protection level
            if ((tokenCount == 1) && tokens[1].toUpperCase().equals("C")) {
                // Clear
                // 534 - Not accepted by policy
                sendReply(534, "Protection level C not allowed");
            } else if ((tokenCount == 1) && (tokens[1].toUpperCase().equals("S")
                || tokens[1].toUpperCase().equals("E"))) {
                // Safe, Confidential
                sendReply(536, "Protection level " + tokens[1]
                            + " not supported");
            } else {
                sendReply(200, "OK");
            }
        } else if (ftpCommand.equals("QUIT")) {
            // Quit
            closeDataConnection(210, "Disconnected by the client");

            sendReply(221, "Goodbye");
        } else {
            // Not Recognized; the server may replace the reply.
            String[] commandReply = new String[] {
                                "500 Command "
                                    + "\"" + ftpCommand + "\""
                                    + " Unrecognized"};

            this.server.fireCommand(getSessionId(),
                     ftpCommand, ftpArgument, commandReply);

            sendReply(-1, commandReply[0]);
        }
    }

    /**
     * Initialize and prepare the new data connection for the client-server
     * file or list data transfer.
     * 初始化和准备新的数据连接、客户端-服务器文件或列表数据传输。
     *
     * @param passive whether the data connection is for passive mode.
     *                数据传输连接数据是否被动模式。
     * @param endPoint the remote address as "IP port" to connect to.
     *                 连接时远端到IP地址（IP 端口）。
     */
    private void openDataConnection(boolean passive, String endPoint) {
        this.dataConnection =
            new DataConnection(/* Control Connection: */ this, this.cd);

        this.dataConnection.G(this.server.ca());
        // u_() is applied before and after the settings block. The later call overrides the
        // h_(dataTimeout) set in between, while dataTimeout stays at 0 here.
        if (!ByteUtil.isEmpty(this.aM)) {
            this.dataConnection.h_(u_());
        }

        this.dataConnection.h_(this.dataTimeout);
        this.dataConnection.c(this.zModeEnabled);
        this.dataConnection.a(this.compressionLevel);

        try {
            this.dataConnection.a(H());
            this.dataConnection.C(false);
            this.dataConnection.i(z());
            this.dataConnection.d(r_());
            this.dataConnection.k(cX());
            this.dataConnection.J(ci());
            this.dataConnection.Y(dd());
            this.dataConnection.aa(df());
            this.dataConnection.K(dg());
            this.dataConnection.s(aQ());
            this.dataConnection.j_(this.writeBufferSize);
            this.dataConnection.i_(this.readBufferSize);
            this.dataConnection.I(ch());
            this.dataConnection.d(dm());
            this.dataConnection.d_(dS());
            this.dataConnection.aT(h_());
            this.dataConnection.U(aB());
            this.dataConnection.V(aC());
            this.dataConnection.aL(cz());
            this.dataConnection.T(ce);
            this.dataConnection.aN(cL());
            this.dataConnection.D(cy());
            this.dataConnection.aM(cC());
            this.dataConnection.E(cD());
            this.dataConnection.aA(bQ());
            this.dataConnection.aD(bT());
            this.dataConnection.aC(bS());
            this.dataConnection.aB(bR());
            this.dataConnection.F(cE());
            this.dataConnection.M(isSslDataEnabled());
            // 3 is passed when TLS has not been started on control and J() is not 1, otherwise 0.
            this.dataConnection.c((!this.tlsActive
                      && (J() != 1))
                ? 3 : 0);
            this.dataConnection.O(false);
            this.dataConnection.b(I());
            this.dataConnection.c_(s_());
            this.dataConnection.a(this);
            this.dataConnection.P(cq());
            this.dataConnection.aX = this.aX;
            this.dataConnection.r(aF());
            this.dataConnection.D(bM());
            this.dataConnection.aH(ce());
            this.dataConnection.B(isSslEnabled());

            if (isSslEnabled()) {
                this.dataConnection.i(cF());
                this.dataConnection.j(cG());
            }

            if (isSslEnabled()) {
                this.dataConnection.a(cO());
                this.dataConnection.h(bO());
                this.dataConnection.aU("SSLRequireReuseSSLSession="
                    + ((isRequireReuseSession()) ? "True" : "False"));
            }

            if (!ByteUtil.isEmpty(this.aM)) {
                this.dataConnection.h_(u_());
            }
        } catch (ParseException pe) {
            logMessage(pe.getCode(), pe.getMessage());
        }

        // The active end point is the "IP port" string from parseActiveAddress; index 1 has to
        // exist, which that method's format ensures.
        String[] ipaddr = null;
        if (!passive) {
            // Active mode: "IP port" of the client
            ipaddr = StringUtils.split(endPoint, true, " ", false);

            // Remote address
            this.dataConnection.h_(20);
            this.dataConnection.G(ipaddr[0]);
            this.dataConnection.b((int) StringUtils.toLong(ipaddr[1], 0L));
        } else {
            // Passive mode settings from the server
            if (this.server != null) {
                this.dataConnection.j(this.server.p());
                this.dataConnection.n(this.server.q());
            }
        }

        this.dataConnection.f(passive);        
    }

    /**
     * Wait for the connection of the data connection.
     */
    private void waitForDataConnection() {
        // Pumps the control loop until the data connection is open. A ParseException is passed on
        // after a 425 reply, which is sent only for code 293, so the caller never continues
        // without a data connection.
        while (C()
                && !this.dataConnection.p()) {
            try {
                aL();
            } catch (ParseException pe) {
                if (pe.getCode() == 293) {
                    // SSL session is not reused
                    sendReply(425, "Unable to build data connection: "
                        + "TLS session of data connection not resumed.");
                }

                throw pe;
            }
        }
    }

    /**
     * Close the data connection and send the final transferring result.
     *
     * @param statusCode the status code of the finalizing FTP server reply.
     * @param message the message of the finalizing FTP server reply.
     * @return whether the previous data connection has been shutdown.
     */
    private boolean closeDataConnection(int statusCode, String message) {
        boolean userAborted = false;

        try {
            if (this.dataConnection != null) {
                // The q() value is read before g() closes the connection, because closing would
                // change it. A true value is treated as a user abort, which affects the default
                // status and the code passed to onTransferComplete.
                userAborted = this.dataConnection.q();

                // Close socket must contained in try/catch body.
                this.dataConnection.g();

                // Message
                if (this.transferPath != null) {
                    // Send a final message when uploading/downloading.
                    if (statusCode < 0) {
                        // With no code given (ABOR passes -1), 204 is used for a user abort and
                        // 206 otherwise.
                        statusCode = (userAborted) ? 204 : 206;
                    }

                    onTransferComplete((userAborted) ? 1 : 0, statusCode, message);
                }
            }

            // Returns true even without a data connection; false only when closing or reporting
            // throws.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the string representation of the data-channel IP address and
     * port number for the established data connection.
     *
     * @param extended whether the response message is for EPSV.
     * @return the string representation of the data-channel IP address and
     *         port number for the established data connection.
     */
    private String getPassiveAddress(boolean extended) {
        // Address
        String byteArrayOfIP = this.dataConnection.u_();
        // An address configured on the server replaces the bound address in the reply.
        int intPort = this.dataConnection.v_();
        // The server may configure the address announced to clients.
        if (this.server != null
            && !ByteUtil.isEmpty(this.server.r())) {
            byteArrayOfIP = this.server.r();
        }

        // Extended Passive Mode does not send an address in the response.
        // "|||portnum|"
        if (extended) {
            // EPSV replies with the port only. For example, port 50000 gives "(|||50000|)".
            return "(|||" + intPort + "|)";
        }

        StringBuffer str = new StringBuffer();

        // A wildcard bind address cannot be used by the client, so a local address is announced
        // instead.
        if (byteArrayOfIP.equals("0.0.0.0")) {
            // Replace the wildcard address with a local address.
            byteArrayOfIP = TimeSource.d();
        }

        str.append("(");
        String[] aryIPSections = StringUtils.split(byteArrayOfIP, ".");
        for (int i = 0; i < aryIPSections.length; i++) {
            str.append(aryIPSections[i]).append(",");
        }

        // The PASV reply splits the port into two bytes. For example, 50000 becomes 195,80,
        // because 195*256+80 = 50000.
        int intHigh = intPort >> 8;
        int intLow = intPort & 0x00FF;

        str.append(intHigh + ",").append(intLow + ")");

        return str.toString();
    }

    /**
     * Returns the remote IP address and the remote port from FTP command PORT
     * or EPRT as "IP port". If parsing fails, then null is returned.
     *
     * @param value the address argument of the command, in the form
     *              h1,h2,h3,h4,p1,p2 for PORT or |proto|address|port|
     *              for EPRT.
     * @param extended whether the original command is EPRT.
     *
     * @return the string representaiton of the returned IP and port.
     */
    private String parseActiveAddress(String value, boolean extended) {
        if (extended) {
            String[] aryIPSections = StringUtils.split(value, true, "|", false);
            if (aryIPSections.length != 3) {
                return null;
            }

            return aryIPSections[1] + " " + aryIPSections[2];
        }

        // h1,h2,h3,h4,p1,p2
        String[] aryIPSections = StringUtils.split(value, true, ",", false);

        try {
            if (aryIPSections.length != 6) {
                return null;
            }

            // Values are not range-checked, so 300 or a negative value passes. The port is
            // p1*256+p2; for example, 195,80 gives 50000.
            int val1 = (int) StringUtils.toLong(aryIPSections[0], 0L);
            int val2 = (int) StringUtils.toLong(aryIPSections[1], 0L);
            int val3 = (int) StringUtils.toLong(aryIPSections[2], 0L);
            int val4 = (int) StringUtils.toLong(aryIPSections[3], 0L);
            int val5 = (int) StringUtils.toLong(aryIPSections[4], 0L);
            int val6 = (int) StringUtils.toLong(aryIPSections[5], 0L);

            return (val1 + "." + val2 + "."
                       + val3 + "." + val4)
                   + " "
                       // Port
                       + (val5 * 256 + val6);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns whether the "IP port" end point names the host of the
     * control connection's client.
     *
     * @param endPoint the remote address as "IP port".
     * @return whether the address matches the client address.
     */
    private boolean isClientAddress(String endPoint) {
        // When no remote address is known, any target is accepted.
        if (ByteUtil.isEmpty(this.remoteAddress)) {
            return true;
        }

        String host = StringUtils.split(endPoint, true, " ", false)[0];
        if (host.equals(this.remoteAddress)) {
            return true;
        }

        try {
            return InetAddress.getByName(host).equals(
                    InetAddress.getByName(this.remoteAddress));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves the path into a full and formal path based on the current directory.
     *
     * @param path an absolute or relative path.
     * @return the full and formal path of a file or directory.
     */
    private String resolvePath(String path) {
        return PathUtils2.a(getCurrentDirectory(), path);
    }

    /**
     * Returns the corresponding local file for the virtual path
     * which represents the file to be downloaded or uploaded.
     *
     * @param virtualPath the virtual path of a file in the server's
     *                    file system.
     * @return a local file, or null if the session has no root directory.
     */
    private File getLocalFile(String virtualPath) {
        return resolveLocalFile(virtualPath, /* isDirectory: */ false);
    }

    /**
     * Returns the corresponding local file for a virtual path.
     * For files the server may adjust the local path.
     *
     * @param virtualPath the virtual path of a file in the server's
     *                    file system.
     * @param isDirectory whether the path specifies a directory.
     * @return a local file, or null if the session has no root directory.
     */
    private File resolveLocalFile(String virtualPath, boolean isDirectory) {
        String resolvedPath = resolvePath(virtualPath);

        if (getRootDirectory().length() > 0) {
            // Has local file
            String[] localPath = new String[] {
                PathUtils2.a(getRootDirectory(), getHomeDirectory(), resolvedPath)};

            // Only files get the server's path adjustment; directories keep the path computed
            // here.
            if (!isDirectory && this.server != null) {
                this.server.a(localPath);
            }

            return new File(localPath[0]);
        }

        // No Local File
        return null;
    }

    /**
     * Forwards a data connection message with a code to the server log.
     *
     * @param dataConnection the data connection reporting the message.
     * @param category the code of the message.
     * @param log the logging information.
     */
    public void onDataLogWithCode(DataConnection dataConnection,
                          int category, String log) {
        if (this.server != null) {
            this.server.c(getSessionId(),
                     category, "[DI] " + log);
        }
    }

    /**
     * Updates the status of a file transferring process.
     *
     * @param dataConnection the data connection reporting the status.
     * @param status the status of a file transferring process.
     */
    public void onDataStatus(DataConnection dataConnection,
                          int status) {
        a_(status);
    }

    /**
     * Forwards a data connection message to the server log.
     *
     * @param dataConnection the data connection reporting the message.
     * @param message the logging message.
     */
    public void onDataLogMessage(DataConnection dataConnection,
                          String message) {
        if (this.server != null) {
            this.server.b(getSessionId(),
                     "[DI] " + message);
        }
    }

    /**
     * Forwards a data connection message to the server log when the
     * logging level is at least the given verbosity.
     *
     * @param dataConnection the data connection reporting the message.
     * @param verbosity the verbosity level of the message.
     * @param message the message to be logged.
     * @param category the detailed category of the message.
     */
    public void onDataLogFiltered(DataConnection dataConnection,
                          int verbosity, String message, String category) {
        if (at() >= verbosity) {
            this.server.logEvent(getSessionId(),
                     verbosity,
                     "[DI] " + message,
                     category);
        }
    }

    /**
     * Reports the transfer progress to the server.
     *
     * @param length the length of bytes that has been transferred.
     */
    public void notifyStatus(int length) {
        if (this.server != null) {
            this.server.fireCommandStatus(getSessionId(), getPendingPath(), length);
        }
    }

    /**
     * Reports transferred data to the server.
     *
     * @param status the status of the transfer.
     * @param length the length of bytes that has been transferred in this
     *               process.
     * @param data the data packet that was transferred.
     */
    public void onTransferData(int status, long length, byte[] data) {
        if (this.server != null) {
            this.server.fireTransfer(getSessionId(),
                     getPendingPath(), status, length, data);
        }
    }

    /**
     * Finishes a file transfer: notifies the server and sends the final
     * reply to the client.
     *
     * @param statusCode 1 when a download ended, 0 when an upload ended.
     * @param replyCode the result code of the transfer.
     * @param replyText the result text of the transfer.
     */
    public void onTransferComplete(int statusCode,
                          int replyCode, String replyText) {
        if (this.server != null) {
            this.server.fireTransferComplete(getSessionId(), getPendingPath(),
                     statusCode, replyCode, replyText);
        }

        int[] finalStatus = new int[] {replyCode};
        String[] finalMessage = new String[] {replyText};

        // Download ended
        if (statusCode == 1) {
            // The server gets the last say: it can change finalStatus and finalMessage before the
            // reply is chosen.
            if (this.server != null) {
                this.server.fireFileRead(getSessionId(),
                                        this.transferPath,
                                       (this.dataConnection == null)
                                            ? 0 : this.dataConnection.e(),
                                        false,
                                        new String[] {this.localFilePath},
                                        finalStatus,
                                        finalMessage
                                       );
            }

            if (finalStatus[0] != 0) {
                // Log Event
                logMessage(finalStatus[0], finalMessage[0]);
            }

            // Final Reply
            if (C()) {
                if (finalStatus[0] != 0) {
                    // A failed transfer maps reply code 301 to 426 and 210 to 421; any other code
                    // gives 450.
                    if (replyCode == 301) {
                        sendReply(426, finalMessage[0]);
                    } else if (replyCode == 210) {
                        sendReply(421, finalMessage[0]);
                    } else {
                        sendReply(450, "Failed to download file"
                                 + " \"" + this.transferPath + "\""
                                 + " - " + finalMessage[0]);
                    }
                } else {
                    sendReply(226, "Successfully transferred"
                         + " \"" + this.transferPath + "\"");
                }
            }
        }

        // Upload ended
        if (statusCode == 0) {
            if (this.server != null) {
                this.server.fireFileWrite(getSessionId(),
                                    this.transferPath,
                                    (this.dataConnection == null)
                                        ? 0 : this.dataConnection.e(),
                                    this.lastCommand.equalsIgnoreCase("APPE"),
                                    this.lastCommand.equalsIgnoreCase("STOU"),
                                    false,
                                    new String[] {this.localFilePath},
                                    finalStatus,
                                    finalMessage
                                   );
            }

            if (finalStatus[0] != 0) {
                // Log Event
                logMessage(finalStatus[0], finalMessage[0]);
            }

            // Final Reply
            if (C()) {
                if (finalStatus[0] != 0) {
                    if (replyCode == 301) {
                        sendReply(426, finalMessage[0]);
                    } else if (replyCode == 210) {
                        sendReply(421, finalMessage[0]);
                    } else {
                        sendReply(450, "Failed to upload file"
                                 + " \"" + this.transferPath + "\""
                                 + " - " + finalMessage[0]);
                    }
                } else {
                    sendReply(226, "Successfully transferred"
                         + " \"" + this.transferPath + "\"");
                }
            }
        }

        // Clear Status
        this.transferPath = null;
        this.localFilePath = null;
    }

    /**
     * Authenticate the authorized user based on the specified credential,
     * like name and password.
     *
     * @param name the name or identity part of the user credential.
     * @param password the password or secret part of the user credential.
     * @return whether the authentication succeeds for the login.
     */
    public boolean authenticate(String name, String password) {
        return this.server.authorizeUser(this, name, password);
    }

    /**
     * Prepares the data connection for file downloading.
     *
     * @param fileName the complete absolute virtual path of the
     *                 downloading file.
     * @param finalMessage the final status message for the download process.
     * @return 0 when finished, 1 on failure, 2 when the transfer has started.
     */
    public int prepareDownload(String fileName,
                                        String[] finalMessage) {
        // Log error status.
        int[] finalStatus = new int[] {0};

        // Download
        String[] fileLocalName = new String[] {""};

        // Local File
        if ((this.downloadStream == null)
                && (getRootDirectory().length() > 0)) {
            try {
                File localFile = getLocalFile(fileName);
                if (localFile != null) {
                    // Get local name
                    fileLocalName[0] = localFile.getCanonicalPath();
                }
            } catch (Exception e) {
                // Path is invalid; the server may still supply the file.
            }
        }

        // Reset the download stream.
        this.downloadStream = null;

        this.server.fireFileRead(getSessionId(),
                                fileName,
                                this.dataConnection.e(),
                                true,
                                fileLocalName,
                                finalStatus,
                                finalMessage
                               );

        // Log error status.
        if (finalStatus[0] != 0) {
            logMessage(finalStatus[0], finalMessage[0]);

            // Complete with error
            this.dataConnection.g();

            return 1;
        }

        // True when no file data is set.
        boolean obtainData = ((this.fileData == null) || (this.fileData.length == 0));

        if ((this.downloadStream == null)
                && obtainData
                && !ByteUtil.isEmpty(fileLocalName[0])) {
            this.localFilePath = fileLocalName[0];

            File fileInfo = new File(fileLocalName[0]);

            if (!fileInfo.isFile()) {
                finalStatus[0] = 203;
                finalMessage[0] = "File "
                                    + "\"" + fileName + "\""
                                    + " does not exist.";

                // Complete with error
                this.dataConnection.g();

                return 1;
            }

            try {
                // Open
                this.downloadStream = new FileInputStream(fileInfo.getCanonicalPath());

                // Skip to the restart position (REST command).
                if (this.dataConnection.e() > 0) {
                    ((FileInputStream) this.downloadStream).skip(this.dataConnection.e());
                    // Log
                    logInfo("Restart transferring file"
                                     + " from " + this.dataConnection.e() + ".");
                }

                // Log
                logInfo("Downloaded server file at "
                             + "\"" + fileName + "\""
                             + "(" + fileInfo.getCanonicalPath() + ")");
            } catch (IOException e) {
                finalStatus[0] = 203;
                finalMessage[0] = "Failed to create input file stream: "
                                    + ParseException.describe(e);

                // Complete with error
                this.dataConnection.g();

                return 1;
            }
        } else if (this.downloadStream != null && obtainData) {
            // Log
            logInfo("Downloaded server file at "
                         + "\"" + fileName + "\""
                         + "(InputStream)");
        }

        // Serve the file data
        if (!obtainData) {
            // Log
            logInfo("Downloaded server file at "
                         + "\"" + fileName + "\""
                         + "(FileData)");

            this.downloadStream = new ByteArrayInputStream(this.fileData);
        }

        if (this.downloadStream != null) {
            // Start file download
            this.dataConnection.a(this.downloadStream);
            this.downloadStream = null;
            this.transferPath = fileName;
            this.dataConnection.a((byte[]) null);
            // Wakes threads waiting on the shared lock so the data connection begins sending.
            TimeSource.notifyWaiters(this.cd);

            return 2;
        } else {
            this.server.fireFileRead(getSessionId(),
                                    fileName,
                                    (this.dataConnection == null)
                                        ? 0 : this.dataConnection.e(),
                                    false,
                                    fileLocalName,
                                    finalStatus,
                                    finalMessage
                                   );

            // Log error status.
            if (finalStatus[0] != 0) {
                logMessage(finalStatus[0], finalMessage[0]);

                // Complete with error
                this.dataConnection.g();

                return 1;
            }

            return 0;
        }
    }

    /**
     * Prepares the data connection for file uploading.
     *
     * @param fileName the complete absolute virtual path of the
     *                 uploading file.
     * @param append whether the data is appended to an existing local file.
     * @param isUnique whether a unique file name should be used when the
     *                 file already exists.
     * @param finalMessage the final status message for the upload process.
     * @param uploadPath receives the path actually used, may be null.
     * @return 1 on failure, 2 when the transfer has started.
     */
    public int prepareUpload(String fileName, boolean append,
                                        boolean isUnique, String[] finalMessage, String[] uploadPath) {
        String tempName = fileName;

        // Log error status.
        int[] finalStatus = new int[] {0};

        // Missing permission does not return at once: the status is set and the server's begin
        // callback can still see it, and possibly clear it, before the check below.
        if (!this.user.j()) {
            finalStatus[0] = 209;
            finalMessage[0] = "No permission"
                                + " to upload"
                                + " file "
                                + "\"" + fileName + "\""
                                + " for user "
                                + "\"" + this.user.a() + "\"";
        }

        // Upload
        String[] localFileName = new String[] {""};

        // Local File
        if ((this.uploadStream == null)
                && (getRootDirectory().length() > 0)) {
            try {
                File localFile = getLocalFile(fileName);
                if (localFile != null) {
                    // Get local name
                    localFileName[0] = localFile.getCanonicalPath();
                }
            } catch (Exception e) {
                // Path is invalid; the server may still supply a stream.
            }
        }

        // Reset the upload stream.
        this.uploadStream = null;

        this.server.fireFileWrite(getSessionId(),
                            fileName,
                            (this.dataConnection == null) ? 0 : this.dataConnection.e(),
                            this.lastCommand.equalsIgnoreCase("APPE"),
                            this.lastCommand.equalsIgnoreCase("STOU"),
                            true,
                            localFileName,
                            finalStatus,
                            finalMessage);

        // Log error status.
        if (finalStatus[0] != 0) {
            logMessage(finalStatus[0], finalMessage[0]);

            // Complete with error
            this.dataConnection.g();

            return 1;
        }

        if ((this.uploadStream == null)
                && !ByteUtil.isEmpty(localFileName[0])) {
            this.localFilePath = localFileName[0];

            File fileInfo = new File(localFileName[0]);

            // The file already exists
            if (fileInfo.isFile()) {
                if (isUnique) {
                    try {
                        String localPath = fileInfo.getCanonicalPath();

                        // Get a unique file
                        String[] fileNoExt = new String[1];
                        String[] fileExt = new String[1];

                        fileInfo = PathUtils2.a(localPath,
                                    fileNoExt, fileExt);

                        // Insert the unique part into the virtual name
                        if (fileName.endsWith(fileNoExt[0])) {
                            String trimDir = fileName.substring(0,
                                fileName.length() - fileNoExt[0].length());
                            fileName = trimDir +
                                    fileExt[0] + fileNoExt[0];
                        }

                        // Report the name actually used
                        if (uploadPath != null) {
                            uploadPath[0] = fileName;
                        }

                        tempName = fileName;
                    } catch (IOException e) {
                        finalStatus[0] = 206;
                        finalMessage[0] =
                                "Failed to get unique file name: "
                                + ParseException.describe(e);

                        // Complete with error
                        this.dataConnection.g();

                        return 1;
                    }
                } else if (!this.server.isAllowOverwrite()) {
                    // Overwrite is not allowed
                    finalStatus[0] = 205;
                    finalMessage[0] = "The file "
                                + "\"" + fileName + "\""
                                + " already exists"
                                + " and Overwrite is false.";

                    // Complete with error
                    this.dataConnection.g();

                    return 1;
                }
            }

            try {
                String localPath = fileInfo.getCanonicalPath();

                // With a REST offset, the upload writes into the existing file at that position
                // and ignores the append flag.
                if (this.dataConnection.e() > 0) {
                    // Continue at the restart position (REST command).
                    this.uploadStream = new RandomAccessFileOutputStream(
                        localPath, /* append: */ true);
                    ((RandomAccessFileOutputStream) this.uploadStream).a(
                            this.dataConnection.e());
                    // Log
                    logInfo("Restart transferring file"
                                     + " from " + this.dataConnection.e() + ".");
                } else {
                    this.uploadStream = new BufferedOutputStream(
                        new FileOutputStream(localPath, append));
                }

                // Log
                logInfo("Uploaded client file"
                             + " to server at " + "\"" + tempName + "\""
                             + "(" + localPath + ")");
            } catch (IOException e) {
                finalStatus[0] = 203;
                finalMessage[0] =
                    "Failed to create output file stream: "
                            + ParseException.describe(e);

                // Complete with error
                this.dataConnection.g();

                return 1;
            }
        } else if (this.uploadStream != null) {
            logInfo("Uploaded client file"
                         + " to server at " + "\"" + tempName + "\""
                         + "(OutputStream)");
        }

        if (this.uploadStream == null) {
            logInfo("Uploaded client file"
                         + " to server at " + "\"" + tempName + "\""
                         + "(FileData)");

            // Without a local path or a stream, the upload is taken into a ResultOutputStream on
            // this session. The branch that follows, returning 1, is never reached because the
            // stream is always set by then.
            this.uploadStream = new ResultOutputStream(this, append);
        }

        if (this.uploadStream != null) {
            // Start file upload
            this.dataConnection.a(this.uploadStream);
            this.uploadStream = null;
            this.transferPath = tempName;
            // The uploading side calls f() where the download passed null to a(byte[]); both then
            // wake waiters on cd.
            this.dataConnection.f();
            TimeSource.notifyWaiters(this.cd);

            return 2;
        } else {
            finalStatus[0] = 206;
            finalMessage[0] = "The home directory is empty"
                            + " and an output stream is not specified.";

            // Complete with error
            this.dataConnection.g();

            return 1;
        }
    }

    /**
     * Delete the specified file.
     *
     * @param fileName the complete absolute virtual path of a file.
     * @param finalMessage the error message on failure.
     * @return whether the file is successfully deleted.
     */
    public boolean deleteFile(String fileName, String[] finalMessage) {
        // Log error status.
        int[] finalStatus = new int[] {0};

        if (!this.user.k()) {
            finalStatus[0] = 209;
            finalMessage[0] = "No permission" + " to delete"
                + " file " + "\"" + fileName + "\""
                + " for user " + "\"" + this.user.a() + "\"";
        }

        this.server.fireFileDelete(getSessionId(),
                                fileName,
                                /* beginOrEnd: Begin */ true,
                                finalStatus, finalMessage);

        // Log error status.
        if (finalStatus[0] != 0) {
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        if (getRootDirectory().length() > 0) {
            // Has local File
            File fileInfo = getLocalFile(fileName);

            // Is file
            if (fileInfo.isFile()) {
                if (!fileInfo.delete()) {
                    // Delete Failed
                    finalStatus[0] = 207;
                    finalMessage[0] = "The file "
                                    + "\"" + fileName + "\""
                                    + " cannot be deleted.";
                } else {
                    // Log
                    logInfo("Deleted file "
                                     + "\"" + fileName + "\""
                                     + " successfully");
                }
            } else {
                finalStatus[0] = 207;
                finalMessage[0] = "The file "
                                + "\"" + fileName + "\""
                                + " does not exist.";
            }
        }

        this.server.fireFileDelete(getSessionId(),
                                fileName,
                                /* beginOrEnd: End */ false,
                                finalStatus, finalMessage);

        // Log error status.
        if (finalStatus[0] != 0) {
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        return true;
    }

    /**
     * Rename the specified file.
     *
     * @param oldFileName the virtual path of the file to rename.
     * @param fileName the new virtual path.
     * @param finalMessage the error message on failure.
     * @return whether the file is successfully renamed.
     */
    public boolean renameFile(String oldFileName, String fileName,
                                        String[] finalMessage) {
        // Log error status.
        int[] finalStatus = new int[] {0};

        if (!this.user.l()) {
            finalStatus[0] = 209;
            finalMessage[0] = "No permission"
                            + " to rename"
                            + " "
                            + "\"" + oldFileName + "\""
                            + " to "
                            + "\"" + fileName + "\""
                            + " for user"
                            + " "
                            + "\"" + this.user.a() + "\"";
        }

        this.server.fireRename(getSessionId(),
                                oldFileName, fileName,
                                /* beginOrEnd: Begin */ true,
                                finalStatus, finalMessage);

        // Log error status.
        if (finalStatus[0] != 0) {
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        // Has local File
        if (getRootDirectory().length() > 0) {
            File fileInfo = getLocalFile(oldFileName);

            // Rename
            if (!fileInfo.renameTo(resolveLocalFile(fileName,
                        fileInfo.isDirectory()))) {
                finalStatus[0] = 208;
                finalMessage[0] = "Failed"
                                + " to rename"
                                + " file "
                                + "\"" + oldFileName + "\""
                                + " to "
                                + "\"" + fileName + "\"";
            } else {
                try {
                    logInfo("Renamed file "
                                 + "\"" + oldFileName + "\""
                                 + " to "
                                 + "\"" + fileName + "\""
                                 + " successfully");
                } catch (Exception e) {
                    // Logging failures are ignored.
                }
            }
        }

        this.server.fireRename(getSessionId(),
                                oldFileName, fileName,
                                /* beginOrEnd: End */ false,
                                finalStatus, finalMessage);

        // Log error status.
        if (finalStatus[0] != 0) {
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        return true;
    }

    /**
     * Gets the size or the modification time of the specified file.
     *
     * @param fileName the complete absolute virtual path of a file.
     * @param type the type of file information, "SIZE" or "MDTM".
     * @param result the file information.
     * @param errorMessage the error message if the file information
     *                     cannot be fetched.
     * @return whether the file information is successfully processed.
     */
    public boolean getFileInfo(String fileName, String type,
                                        String[] result, String[] errorMessage) {
        // Log error status.
        int[] finalStatus = new int[] {0};

        if (type.equals("SIZE")) {
            this.server.fireFileSize(getSessionId(),
                fileName,
                /* beginOrEnd: Begin */ true,
                result,
                finalStatus,
                errorMessage);
        } else if (type.equals("MDTM")) {
            this.server.fireFileInfo(getSessionId(),
                fileName,
                /* beginOrEnd: Begin */ true,
                result,
                finalStatus,
                errorMessage);
        }

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], errorMessage[0]);

            return false;
        }

        // Property retrieved by the server.
        if (result[0].length() > 0) {
            return true;
        }

        // Has local File
        if (getRootDirectory().length() > 0) {
            File fileInfo = getLocalFile(fileName);
            if (!fileInfo.exists()) {
                finalStatus[0] = 303;
                errorMessage[0] = "The file "
                                + "\"" + fileName + "\""
                                + " does not exist.";
            } else if (type.equals("SIZE")) {
                result[0] = fileInfo.length() + "";
            } else if (type.equals("MDTM")) {
                // The MDTM time format has milliseconds, for example "20240101120000.000"; the
                // time zone used comes from DateParser.
                result[0] = new DateParser(fileInfo.lastModified()).e(
                    "yyyyMMddHHmmss.SSS");
            }
        }

        if (type.equals("SIZE")) {
            this.server.fireFileSize(getSessionId(),
                fileName,
                /* beginOrEnd: End */ false,
                result,
                finalStatus,
                errorMessage);
        } else if (type.equals("MDTM")) {
            this.server.fireFileInfo(getSessionId(),
                fileName,
                /* beginOrEnd: End */ false,
                result,
                finalStatus,
                errorMessage);
        }

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], errorMessage[0]);

            return false;
        }

        return true;
    }

    /**
     * Builds the listing of the specified path, first from entries the
     * server supplies and otherwise from the local file system.
     *
     * @param command the received listing command (NLST, LIST, MLSD or MLST).
     * @param pathName the virtual path to list.
     * @param finalText the listing text.
     * @param finalMessage the error message on failure.
     * @return whether the folder listing enumeration succeeds.
     */
    public boolean listDirectory(String command,
            String pathName, String[] finalText, String[] finalMessage) {
        // Directory
        logInfo("List directory " + "\"" + pathName + "\"");

        // Listing Style
        int mode = (this.server == null) ?
                -1 : this.server.u();

        // Log error status.
        int[] finalStatus = new int[] {0};

        // Local Name
        String[] localName = new String[] {""};

        if (getRootDirectory().length() > 0) {
            localName[0] = PathUtils2.a(
                getRootDirectory(), getHomeDirectory(), pathName);
        }

        // fileListing is set to a new Vector before each callback so the server can add entries
        // during it. When it has entries, they replace the text reply.
        this.fileListing = new Vector();

        this.server.fireDirList(getSessionId(),
            pathName,
            command,
            /* beginOrEnd: Begin */ true,
            localName,
            finalText,
            finalStatus,
            finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            this.fileListing = null;

            return false;
        }

        // Entries supplied by the server.
        if (this.fileListing.size() > 0) {
            finalText[0] = PathUtils2.a(command,
                                        pathName, this.lineTerminator, this.user,
                                        this.fileListing, mode, this);

            this.fileListing = null;
        }

        // Text from the server, or from its entries, is used as is; the local directory is not
        // read.
        if (finalText[0].length() > 0) {
            return true;
        }

        // List the local directory
        if (!ByteUtil.isEmpty(localName[0])) {
            PathUtils2.a(localName[0], pathName, command,
                                        this.lineTerminator,
                                        finalText, this.user, mode,
                                        finalStatus, finalMessage);
        }

        this.fileListing = new Vector();

        this.server.fireDirList(getSessionId(),
            pathName,
            command,
            /* beginOrEnd: End */ false,
            localName,
            finalText,
            finalStatus,
            finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            this.fileListing = null;

            return false;
        }

        // Entries supplied by the server.
        if (this.fileListing.size() > 0) {
            finalText[0] = PathUtils2.a(command,
                                        pathName, this.lineTerminator, this.user,
                                        this.fileListing, mode, this);

            this.fileListing = null;
        }

        return true;
    }

    /**
     * Changes the working directory for the session.
     *
     * @param currentDirectory the complete absolute virtual path of the current
     *                         working directory.
     * @param newDirectory the complete absolute virtual path of the new working
     *                     directory to set.
     * @param finalMessage the error message on failure.
     * @return whether the directory change is successful.
     */
    public boolean changeDirectory(String currentDirectory,
        String newDirectory, String[] finalMessage) {
        // Log error status.
        int[] finalStatus = new int[] {0};

        this.server.fireFileCopy(getSessionId(),
                                currentDirectory, newDirectory,
                                /* beginOrEnd: Begin */ true,
                                finalStatus,
                                finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        // Has local File
        if (getRootDirectory().length() > 0) {
            String rootDirectory = getRootDirectory();
            String homeDirectory = getHomeDirectory();

            // The local check runs only with a root directory. Without one, any path is accepted
            // unless the server's callbacks reject it.
            if (!PathUtils2.b(
                rootDirectory, homeDirectory, newDirectory)) {
                finalStatus[0] = 203;
                finalMessage[0] = "Directory "
                                + "\"" + newDirectory + "\""
                                + " does not exist.";

                return false;
            }
        }

        // Set current directory
        setCurrentDirectory(newDirectory);

        this.server.fireFileCopy(getSessionId(),
                                currentDirectory, newDirectory,
                                /* beginOrEnd: End */ false,
                                finalStatus,
                                finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        return true;
    }

    /**
     * Removes the specified directory if the user has the permission.
     *
     * @param directoryPath the directory to be deleted.
     * @param finalMessage the error message on failure.
     * @return whether the directory is successfully removed.
     */
    public boolean removeDirectory(String directoryPath,
                                        String[] finalMessage) {
        // Directory
        logInfo("Remove directory "
                     + "\"" + directoryPath + "\"");

        // Log error status.
        int[] finalStatus = new int[] {0};

        if (!this.user.i()) {
            finalStatus[0] = 209;
            finalMessage[0] = "No permission"
                            + " to remove directory"
                            + " "
                            + "\"" + directoryPath + "\""
                            + " for user "
                            + "\"" + this.user.a() + "\"";
        }

        this.server.fireDirRemove(getSessionId(),
                                directoryPath,
                                /* beginOrEnd: Begin */ true,
                                finalStatus,
                                finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        // Has local File
        if (getRootDirectory().length() > 0) {
            String localPath = PathUtils2.a(
                getRootDirectory(), getHomeDirectory(), directoryPath);
            File localInfo = new File(localPath);

            // Directory
            if (localInfo.isDirectory()) {
                if (!localInfo.delete()) {
                    finalStatus[0] = 207;
                    finalMessage[0] = "The directory "
                                    + "\"" + localPath + "\""
                                    + " cannot be deleted.";
                }
            } else {
                finalStatus[0] = 207;
                finalMessage[0] = "The directory "
                                + "\"" + localPath + "\""
                                + " does not exist.";
            }
        }

        this.server.fireDirRemove(getSessionId(),
                                directoryPath,
                                /* beginOrEnd: End */ false,
                                finalStatus,
                                finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        return true;
    }

    /**
     * Creates the specified directory if the user has the permission.
     *
     * @param directoryPath the directory to be created.
     * @param finalMessage the error message on failure.
     *
     * @return whether the directory is successfully created.
     */
    public boolean makeDirectory(String directoryPath,
                                          String[] finalMessage) {
        // Directory
        logInfo("Create directory " + "\"" + directoryPath + "\"");

        // Log error status.
        int[] finalStatus = new int[] {0};

        if (!this.user.h()) {
            finalStatus[0] = 209;
            finalMessage[0] = "No permission"
                            + " to create directory"
                            + " "
                            + "\"" + directoryPath + "\""
                            + " for user "
                            + "\"" + this.user.a() + "\"";
        }

        this.server.fireDirCreate(getSessionId(),
                                directoryPath,
                                /* beginOrEnd: Begin */ true,
                                finalStatus,
                                finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        // Has local File
        if (getRootDirectory().length() > 0) {
            String localPath = PathUtils2.a(
                getRootDirectory(), getHomeDirectory(), directoryPath);
            File localInfo = new File(localPath);
            // mkdirs also creates missing parents, and an existing directory counts as success.
            if (!localInfo.isDirectory()
                    && !localInfo.mkdirs()) {
                finalStatus[0] = 208;
                finalMessage[0] = "Failed to create directory"
                                + " "
                                + "\"" + localPath + "\"" + ".";
            }
        }

        this.server.fireDirCreate(getSessionId(),
                                directoryPath,
                                /* beginOrEnd: End */ false,
                                finalStatus,
                                finalMessage);

        // Error Handling
        if (finalStatus[0] != 0) {
            // Log Event
            logMessage(finalStatus[0], finalMessage[0]);

            return false;
        }

        return true;
    }

    /**
     * Sets the modified time of the specified file in the local file system.
     *
     * @param sourceFileName the virtual path of the file.
     * @param modifyTime the modified time given to MFMT.
     * @param finalMessage the error message on failure.
     * @return whether the modified time was set, or true without a local root.
     */
    public boolean canAccessPath(String sourceFileName,
                                           String modifyTime,
                                           String[] finalMessage) {
        // Log error status.
        int[] finalStatus = new int[] {0};

        if (getRootDirectory().length() > 0) {
            String local = PathUtils2.a(
                getRootDirectory(), getHomeDirectory(), sourceFileName);

            if (!PathUtils2.a(
                        local, modifyTime, finalMessage)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Logs an informational message when the logging level is at least 1.
     *
     * @param message the message to be logged.
     */
    public void logInfo(String message) {
        if (at() >= 1) {
            this.server.logEvent(getSessionId(),
                     1, message, "Info");
        }
    }

    /**
     * Logs a status code and message to the server.
     *
     * @param statusCode the status code.
     * @param statusMessage the status message.
     */
    @Override
    public void logMessage(int statusCode,
                          String statusMessage) {
        this.server.c(getSessionId(),
                 statusCode, statusMessage);
    }

    /**
     * Chooses the effective protocol mode from the configured mode and
     * the server port.
     */
    @Override
    void E() {
        // bd becomes 3 unless J() is 1, or J() is 0 and the server port is not 21. In those two
        // cases bd becomes 1, so mode 0 counts as 3 only on port 21.
        if ((J() != 1)
            && ((J() != 0)
                || (this.server.getLocalPort() == 21))) {
            bd = 3;
        } else {
            bd = 1;
        }
    }

}
