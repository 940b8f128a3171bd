package LorbeVel;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * SFTP client (on JSch) of the sftp:// storage: signs in to RemoteHost:RemotePort with the user's
 * password and/or private key (setSSHCert), lists RemoteDirectory (readEntries) and downloads
 * RemoteFile (connect), handing the bytes to the listener as Transfer events (onBlock, direction 1)
 * followed by EndTransfer (onTransferEnd). The server's host key is shown to onVerify, which must
 * accept it. Settings are given as "Name=Value" through setConfig: IgnoreEntries (names left out of
 * listings) and FileTimeFormat (format of getEntryTime) are used, the others are kept.
 */
abstract class SftpClientBase {

    private String remoteHost = "";
    private int remotePort = 22;
    private String user = "";
    private String password = "";
    private int timeout = 60;
    private boolean overwrite;
    private String keyStore;
    private String keyPassword = "";
    private Proxy proxy;
    private int firewallType;
    private String firewallHost;
    private int firewallPort;
    private String firewallUser;
    private String firewallPassword;
    private final Hashtable<String, String> config = new Hashtable<String, String>();
    private final List<NoOpListener2> listeners = new ArrayList<NoOpListener2>();

    private String remotePath = "/";
    private String remoteFile = "";
    private final List<ChannelSftp.LsEntry> entries = new ArrayList<ChannelSftp.LsEntry>();
    private Session session;
    private ChannelSftp channel;

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setRemoteHost(String host) {
        this.remoteHost = host;
    }

    public void setRemotePort(int port) {
        this.remotePort = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The timeout in seconds. */
    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    /** The private key: a key file, or the key itself (OpenSSH, PEM or PuTTY format). */
    public void setSSHCert(int storeType, String store, String password, String subject) {
        this.keyStore = store;
        this.keyPassword = password == null ? "" : password;
    }

    public void addListener(NoOpListener2 listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /** "Name=Value" sets a setting, "Name" returns it ("" when unset). */
    public String setConfig(String setting) {
        int eq = setting.indexOf('=');
        if (eq < 0)
            return StringUtils.defaultString(config.get(setting.trim()), "");
        config.put(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
        return "";
    }

    public void setDirectory(String dir) {
        this.remotePath = dir;
    }

    public void setFileName(String fileName) {
        this.remoteFile = fileName == null ? "" : fileName;
    }

    // firewall: 0 none, 1 tunnel (HTTP CONNECT), 2 SOCKS4, 3 SOCKS5

    public void enableFirewall() {
        if (firewallType == 0)
            firewallType = 1;
    }

    public void setFirewallHost(String host) {
        this.firewallHost = host;
    }

    public void setFirewallPort(int port) {
        this.firewallPort = port;
    }

    public void setFirewallUser(String user) {
        this.firewallUser = user;
    }

    public void setFirewallPassword(String password) {
        this.firewallPassword = password;
    }

    public void setFirewallType(int type) {
        this.firewallType = type;
    }

    /** Log lines of the SSH session (level 1 info, 2 verbose, 3 debug) and their type. */
    public void onLog(int level, String message, String logType) {
    }

    /**
     * The server's host key (its bytes, fingerprint and algorithm); accept[0] must be set to go on.
     */
    public void onVerify(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer,
            String status, boolean[] accept) {
    }

    /** Downloads RemoteFile from RemoteDirectory to the listeners. */
    public void connect() throws ODataException {
        if (StringUtils.isEmpty(remoteFile))
            throw ErrorFactory3.create("Please specify a remote file.");
        String path = remotePath.endsWith("/") ? remotePath + remoteFile : remotePath + "/" + remoteFile;
        try (InputStream in = open().get(path)) {
            byte[] buffer = new byte[32768];
            long total = 0;
            boolean[] cancel = new boolean[1];
            for (int n; (n = in.read(buffer)) > 0 && !cancel[0]; ) {
                total += n;
                byte[] block = n == buffer.length ? buffer.clone() : java.util.Arrays.copyOf(buffer, n);
                for (NoOpListener2 l : listeners)
                    l.onBlock(1, "", path, total, 0, block, cancel);
            }
            for (NoOpListener2 l : listeners)
                l.onTransferEnd(1, "", path);
        } catch (SftpException e) {
            throw ErrorFactory3.create("{0} [{1}]", e.getMessage(), e.id);
        } catch (Exception e) {
            throw ErrorFactory2.wrap(e);
        }
    }

    /** Lists RemoteDirectory, leaving out the IgnoreEntries names. */
    public void readEntries() throws ODataException {
        entries.clear();
        List<String> ignored = java.util.Arrays.asList(StringUtils.defaultString(config.get("IgnoreEntries"), "").split(","));
        try {
            String dir = remotePath.length() > 1 && remotePath.endsWith("/") ? remotePath.substring(0, remotePath.length() - 1) : remotePath;
            for (Object o : (Vector<?>) open().ls(dir)) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
                if (!ignored.contains(entry.getFilename()))
                    entries.add(entry);
            }
        } catch (SftpException e) {
            throw ErrorFactory3.create("{0} [{1}]", e.getMessage(), e.id);
        } catch (JSchException e) {
            throw ErrorFactory2.wrap(e);
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getEntryName(int index) {
        return entries.get(index).getFilename();
    }

    public boolean isDirectory(int index) {
        return entries.get(index).getAttrs().isDir();
    }

    /** The modification time in FileTimeFormat (UTC). */
    public String getEntryTime(int index) {
        String format = StringUtils.defaultString(config.get("FileTimeFormat"), "yyyy-MM-dd'T'HH:mm:ssZ");
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(entries.get(index).getAttrs().getMTime() * 1000L));
    }

    /**
     * Forgets the listing and file of the last request and ends the session: a reset storage takes
     * no further request and every run opens a fresh one, so nothing could take up a kept session.
     */
    public void reset() {
        entries.clear();
        remoteFile = "";
        disconnect();
    }

    public void disconnect() {
        if (channel != null)
            channel.disconnect();
        if (session != null)
            session.disconnect();
        channel = null;
        session = null;
    }

    private ChannelSftp open() throws JSchException {
        if (channel != null && channel.isConnected())
            return channel;
        disconnect();
        JSch jsch = new JSch();
        jsch.setHostKeyRepository(new VerifyingRepository(jsch));
        if (!StringUtils.isEmpty(keyStore)) {
            byte[] pass = keyPassword.getBytes(StandardCharsets.UTF_8);
            if (new File(keyStore).isFile())
                jsch.addIdentity(keyStore, pass);
            else
                jsch.addIdentity("SSHClientCert", keyStore.getBytes(StandardCharsets.UTF_8), null, pass);
        }
        session = jsch.getSession(user, remoteHost, remotePort);
        if (!StringUtils.isEmpty(password))
            session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "yes");
        session.setProxy(proxy());
        session.setLogger(new com.jcraft.jsch.Logger() {
            public boolean isEnabled(int level) {
                return true;
            }

            public void log(int level, String message) {
                onLog(level <= com.jcraft.jsch.Logger.DEBUG ? 3 : level == com.jcraft.jsch.Logger.INFO ? 2 : 1, message, "SSH");
            }
        });
        session.setTimeout(timeout * 1000);
        session.connect(timeout * 1000);
        channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect(timeout * 1000);
        return channel;
    }

    private Proxy proxy() {
        if (firewallType == 0 || StringUtils.isEmpty(firewallHost))
            return null;
        if (firewallType == 2)
            return new ProxySOCKS4(firewallHost, firewallPort == 0 ? 1080 : firewallPort);
        if (firewallType == 3) {
            ProxySOCKS5 socks = new ProxySOCKS5(firewallHost, firewallPort == 0 ? 1080 : firewallPort);
            if (!StringUtils.isEmpty(firewallUser))
                socks.setUserPasswd(firewallUser, firewallPassword);
            return socks;
        }
        ProxyHTTP http = new ProxyHTTP(firewallHost, firewallPort == 0 ? 80 : firewallPort);
        if (!StringUtils.isEmpty(firewallUser))
            http.setUserPasswd(firewallUser, firewallPassword);
        return http;
    }

    /** Asks onVerify about every host key the server offers; nothing is stored. */
    private final class VerifyingRepository implements HostKeyRepository {
        private final JSch jsch;

        VerifyingRepository(JSch jsch) {
            this.jsch = jsch;
        }

        public int check(String host, byte[] key) {
            boolean[] accept = new boolean[1];
            try {
                HostKey hostKey = new HostKey(host, key);
                onVerify(key, hostKey.getFingerPrint(jsch), hostKey.getType(), "", "", "", accept);
            } catch (JSchException e) {
                return NOT_INCLUDED;
            }
            return accept[0] ? OK : NOT_INCLUDED;
        }

        public void add(HostKey hostkey, UserInfo ui) {
        }

        public void remove(String host, String type) {
        }

        public void remove(String host, String type, byte[] key) {
        }

        public String getKnownHostsRepositoryID() {
            return "onVerify";
        }

        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }
}
