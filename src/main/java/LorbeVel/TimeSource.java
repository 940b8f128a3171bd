package LorbeVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Static helpers over platform calls for time, threads, name resolution, sockets, files and maps.
 */
class TimeSource {
    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static void copyBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    public static void notifyWaiters(Object monitor) {
        monitor.notifyAll();
    }

    public static void waitOn(Object monitor, int timeout) {
        try {
            monitor.wait(timeout);
        } catch (InterruptedException e) {
            if (ByteConstants.trackInterrupts.get().booleanValue()) {
                ByteConstants.interrupted.set(true);
            }
        }
    }

    public static String localHostName() throws ParseException {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new ParseException(e);
        }
    }

    public static boolean isIpv6(InetAddress inetAddress) {
        return inetAddress instanceof Inet6Address;
    }

    public static boolean isIpv6Host(String host) {
        try {
            return InetAddress.getByName(host) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first resolved address of the requested family, keeping resolver order;
     * resolution failure and no match both raise ParseException.
     */
    public static InetAddress resolveAddress(String host, boolean ipv6) {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (Exception e) {
            throw new ParseException(e);
        }
        for (int i = 0; i < addresses.length; i++) {
            if (ipv6 && isIpv6(addresses[i])) {
                return addresses[i];
            }
            if (!ipv6 && !isIpv6(addresses[i])) {
                return addresses[i];
            }
        }
        throw new ParseException(0, "Could not detect an IPv" + (ipv6 ? "6" : "4") + " address for hostname \"" + host + "\".");
    }

    public static String resolveHostAddress(String host, boolean ipv6) throws ParseException {
        return resolveAddress(host, ipv6).getHostAddress();
    }

    public static String[] resolveAllAddresses(String host) {
        // Always returns a non-empty array: one empty string when resolution fails or yields
        // nothing, else one entry per address.
        String[] result = {""};
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length > 0) {
                result = new String[addresses.length];
            }
            for (int i = 0; i < addresses.length; i++) {
                // InetAddress.getHostAddress gives the bare address.
                result[i] = addresses[i].getHostAddress();
            }
        } catch (Exception e) {
            result = new String[]{""};
        }
        return result;
    }

    public static String localHostAddress(boolean ipv6) throws ParseException {
        return resolveHostAddress(localHostName(), ipv6);
    }

    public static String localIpv4Address() {
        return localHostAddress(false);
    }

    public static Object mapGet(Map map, Object key) {
        return map.get(key);
    }

    public static void mapPut(Map map, Object key, Object value) {
        map.put(key, value);
    }

    public static void mapRemove(Map map, Object key) {
        map.remove(key);
    }

    public static boolean mapContainsKey(Map map, Object key) {
        return map.containsKey(key);
    }

    public static ElementIterator keyIterator(Map map) {
        // Hashtable keys are iterated on a copy of the table
        if (map instanceof Hashtable) {
            map = (Map) ((Hashtable) map).clone();
        }
        return iteratorOf(map.keySet());
    }

    public static ElementIterator iteratorOf(Collection collection) {
        return new IteratorCursor(collection.iterator());
    }

    public static int mapSize(Map map) {
        return map.size();
    }

    /**
     * A null socket reports port 0 and an empty host rather than throwing.
     */
    public static int serverSocketPort(ServerSocket serverSocket) {
        if (serverSocket == null) {
            return 0;
        }
        return serverSocket.getLocalPort();
    }

    public static String serverSocketHost(ServerSocket serverSocket) {
        if (serverSocket == null) {
            return "";
        }
        return serverSocket.getInetAddress().getHostAddress();
    }

    public static boolean moveFile(File file, File file2) {
        return moveFileByPath(file.getAbsolutePath(), file2.getAbsolutePath());
    }

    /**
     * When the target is a directory, the source keeps its name inside it; otherwise the target
     * path is the new name.
     */
    public static boolean moveFileByPath(String sourcePath, String targetPath) {
        File target = new File(targetPath);
        File source = new File(sourcePath);
        boolean moved;
        if (target.isDirectory()) {
            moved = source.renameTo(new File(target, source.getName()));
        } else {
            moved = source.renameTo(target);
        }
        if (!moved) {
            // Rename failed, copy the content and delete the source instead
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                fileInputStream = new FileInputStream(source);
                fileOutputStream = new FileOutputStream(target.isDirectory() ? new File(target, source.getName()) : target);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = fileInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
                // Success here depends only on deleting the source; a partly copied target is left
                // in place if the delete fails.
                moved = source.delete();
            } catch (Exception e) {
                moved = false;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Empty or null parts return the other part unchanged; a child starting with a slash or
     * backslash is returned as is, ignoring the base.
     */
    public static String joinPath(String base, String child) {
        if (base == null || base.length() == 0) {
            return child;
        }
        if (child == null || child.length() == 0) {
            return base;
        }
        if (child.startsWith("\\") || child.startsWith("/")) {
            return child;
        }
        // Both separators are unified to "/" first, then every "/" becomes File.separator; a
        // backslash separator is escaped twice because replaceAll treats it specially in both
        // regex and replacement.
        String normalizedBase = base.replaceAll("\\\\", "/");
        String normalizedChild = child.replaceAll("\\\\", "/");
        if (!normalizedBase.endsWith("/")) {
            normalizedBase = normalizedBase + "/";
        }
        // Example on Windows: base "a\\b", child "c/d" gives "a\\b\\c\\d".
        return (normalizedBase + normalizedChild).replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
    }

    public static String socketHost(Socket socket) {
        if (socket == null) {
            return "";
        }
        return socket.getInetAddress().getHostAddress();
    }

    public static int socketPort(Socket socket) {
        if (socket == null) {
            return 0;
        }
        return socket.getPort();
    }

    public static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static BufferedReader openReader(InputStream inputStream, String charsetName) {
        InputStreamReader reader;
        try {
            // An unknown charset name falls back to the platform default charset instead of
            // failing.
            reader = new InputStreamReader(inputStream, charsetName);
        } catch (UnsupportedEncodingException e) {
            reader = new InputStreamReader(inputStream);
        }
        return new BufferedReader(reader);
    }
}
