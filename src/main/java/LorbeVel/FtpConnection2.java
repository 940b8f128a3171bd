package LorbeVel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The FTP client of the ftp:// and ftps:// storage (RemoteFileAccessor). It connects to the
 * host and port of the URI (21 by default), signs in with User/Password ("anonymous" when none
 * is set), lists a directory (MLSD, or LIST when the server has no MLSD) and downloads the file
 * set with setFileName to the progress listener, all over passive data connections. ftps:// secures
 * the control and data connections with TLS: explicitly (AUTH TLS, PROT P), or implicitly when
 * the port is 990.
 */
class FtpConnection2 implements ConnectionConfigurer.RemoteFileSession {

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final int timeoutMillis;
    private final boolean secure;

    private Socket control;
    private BufferedReader reader;
    private OutputStream writer;
    private String directory = "/";
    private String fileName = "";
    private Object progressListener;
    private final List<String[]> entries = new ArrayList<String[]>(); // name, "d" or "", modified

    FtpConnection2(DataSession settings) throws ODataException {
        this.secure = settings.getAuthMode() == FtpsProtocol.INSTANCE;
        this.host = settings.getParamOrDefault("host", "");
        this.port = Integer.parseInt(settings.getParamOrDefault("port", "21"));
        this.user = StringUtils.ifEmpty(settings.getConnectionProperty("user"), "anonymous");
        this.password = StringUtils.ifEmpty(settings.getConnectionProperty("password"), "anonymous");
        this.timeoutMillis = StringUtils.toInt(settings.getConnectionProperty("Timeout"), 60) * 1000;
    }

    @Override
    public void setProgressListener(Object listener) {
        this.progressListener = listener;
    }

    @Override
    public void setDirectory(String dir) {
        this.directory = dir;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName == null ? "" : fileName;
    }

    /** Downloads the file set with setFileName from the directory to the progress listener. */
    @Override
    public void connect() throws ODataException {
        if (StringUtils.isEmpty(fileName)) {
            throw ErrorFactory3.create("Please specify a remote file.");
        }
        try {
            login();
            command("TYPE I", 200);
            Socket data = openData("RETR " + join(directory, fileName));
            long total = 0;
            try (InputStream in = data.getInputStream()) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    total += n;
                    if (progressListener instanceof HttpResponseHandler2) {
                        ((HttpResponseHandler2) progressListener).handleBlock(1, total, 0, buffer, 0, n);
                    }
                }
            }
            expect(226, 250);
            if (progressListener instanceof HttpResponseHandler2) {
                ((HttpResponseHandler2) progressListener).onTransferEnd(1, fileName, "");
            }
        } catch (IOException e) {
            throw ErrorFactory2.wrap(e);
        }
    }

    /** Lists the directory: MLSD facts when the server knows MLSD, else a Unix-style LIST. */
    @Override
    public void readEntries() throws ODataException {
        entries.clear();
        try {
            login();
            command("TYPE A", 200);
            boolean mlsd = true;
            Socket data;
            try {
                data = openData("MLSD " + directory);
            } catch (ODataException notSupported) {
                mlsd = false;
                data = openData("LIST " + directory);
            }
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    String[] entry = mlsd ? parseMlsd(line) : parseList(line);
                    if (entry != null && !entry[0].equals(".") && !entry[0].equals("..")) {
                        entries.add(entry);
                    }
                }
            }
            expect(226, 250);
        } catch (IOException e) {
            throw ErrorFactory2.wrap(e);
        }
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public boolean isDirectory(int index) {
        return "d".equals(entries.get(index)[1]);
    }

    @Override
    public String getEntryName(int index) {
        return entries.get(index)[0];
    }

    @Override
    public String getModifiedTime(int index) {
        return entries.get(index)[2];
    }

    @Override
    public String getAccessTime(int index) {
        return null;
    }

    /**
     * Forgets the listing and the file and signs off: a reset storage takes no further request
     * (ExceptionMappingSource refuses it) and every run opens a fresh one, so nothing could take
     * up a kept login.
     */
    public void resetState() {
        entries.clear();
        fileName = "";
        progressListener = null;
        disconnect();
    }

    /** Signs off (QUIT) and closes the control connection. */
    public void disconnect() {
        if (control == null) {
            return;
        }
        try {
            send("QUIT");
        } catch (IOException ignored) {
        }
        try {
            control.close();
        } catch (IOException ignored) {
        }
        control = null;
    }

    private void login() throws IOException, ODataException {
        if (control != null && !control.isClosed()) {
            return;
        }
        boolean implicit = secure && port == 990;
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        socket.setSoTimeout(timeoutMillis);
        setControl(implicit ? tls(socket) : socket);
        expect(220);
        if (secure && !implicit) {
            command("AUTH TLS", 234);
            setControl(tls(control));
        }
        if (secure) {
            command("PBSZ 0", 200);
            command("PROT P", 200);
        }
        int code = command("USER " + user, 230, 331);
        if (code == 331) {
            command("PASS " + password, 230, 202);
        }
    }

    private void setControl(Socket socket) throws IOException {
        control = socket;
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = socket.getOutputStream();
    }

    private Socket tls(Socket socket) throws IOException {
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, socket.getPort(), true);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        ssl.startHandshake();
        return ssl;
    }

    /** Enters passive mode, sends the transfer command and returns the opened data connection. */
    private Socket openData(String transferCommand) throws IOException, ODataException {
        send("PASV");
        String reply = readReply();
        if (!reply.startsWith("227")) {
            throw ErrorFactory3.create("FTP error: {0}", reply);
        }
        String[] numbers = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')')).split(",");
        int dataPort = Integer.parseInt(numbers[4].trim()) * 256 + Integer.parseInt(numbers[5].trim());
        // The data connection goes to the control host: the address in the reply may be private.
        Socket data = new Socket();
        data.connect(new InetSocketAddress(host, dataPort), timeoutMillis);
        data.setSoTimeout(timeoutMillis);
        try {
            command(transferCommand, 125, 150);
        } catch (ODataException | IOException e) {
            data.close();
            throw e;
        }
        return secure ? tls(data) : data;
    }

    private int command(String line, int... accepted) throws IOException, ODataException {
        send(line);
        return expect(accepted);
    }

    private int expect(int... accepted) throws IOException, ODataException {
        String reply = readReply();
        int code = reply.length() >= 3 ? Integer.parseInt(reply.substring(0, 3)) : 0;
        for (int a : accepted) {
            if (code == a) {
                return code;
            }
        }
        throw ErrorFactory3.create("FTP error: {0}", reply);
    }

    private void send(String line) throws IOException {
        writer.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        writer.flush();
    }

    /** Reads a reply; a multi-line reply ("123-") ends at the line starting with "123 ". */
    private String readReply() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("The FTP server closed the connection.");
        }
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            StringBuilder text = new StringBuilder(line);
            for (String next; (next = reader.readLine()) != null; ) {
                text.append('\n').append(next);
                if (next.startsWith(end)) {
                    break;
                }
            }
            return text.toString();
        }
        return line;
    }

    /** "type=dir;modify=20240101120000; name" gives { name, "d", "2024-01-01T12:00:00Z" }. */
    private static String[] parseMlsd(String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            return null;
        }
        String type = "";
        String modified = "";
        for (String fact : line.substring(0, space).split(";")) {
            int eq = fact.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = fact.substring(0, eq).toLowerCase();
            String value = fact.substring(eq + 1);
            if (name.equals("type")) {
                type = value.toLowerCase();
            } else if (name.equals("modify") && value.length() >= 14) {
                modified = value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8) + "T"
                        + value.substring(8, 10) + ":" + value.substring(10, 12) + ":" + value.substring(12, 14) + "Z";
            }
        }
        if (type.equals("cdir") || type.equals("pdir")) {
            return null;
        }
        return new String[] { line.substring(space + 1), type.equals("dir") ? "d" : "", modified };
    }

    /** A Unix-style LIST line: the name follows the eight fields before it; no time is read. */
    private static String[] parseList(String line) {
        String[] fields = line.trim().split("\\s+", 9);
        if (fields.length < 9 || line.startsWith("total")) {
            return null;
        }
        String name = fields[8];
        if (line.charAt(0) == 'l' && name.contains(" -> ")) {
            name = name.substring(0, name.indexOf(" -> "));
        }
        return new String[] { name, line.charAt(0) == 'd' ? "d" : "", "" };
    }

    private static String join(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }
}
