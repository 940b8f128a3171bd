package LorbeVel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * A factory for sockets that allows the
 * specification of local bind address
 * and ports.
 */
class SocketConnector {
    /**
     * The connect timeout is 300 ms.
     */
    private int timeoutMillis = 300;
    private boolean hasAddress = false;
    private boolean isIpv6 = false;

    private String local = "";
    private String remote = "";

    public boolean getHasAddress() {
        return hasAddress;
    }

    public void setHasAddress(boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public boolean getIpv6() {
        return isIpv6;
    }

    public void setIpv6(boolean ipv6) {
        isIpv6 = ipv6;
    }

    /**
     * Sets the local and remote hosts and selects the address family.
     * <p/>
     * If the local host is empty, IPv6 is used when the remote host
     * is an IPv6 literal.
     * <p/>
     * If the local host is given and either host is an IP literal,
     * IPv6 is used only when both hosts are IPv6 literals.
     * <p/>
     * Otherwise no address is set and IPv6 is selected.
     */
    public void setEndpoints(String local, String remote) {
        // Nothing changes when the same hosts are set again.
        if (this.local.equals(local) && this.remote.equals(remote))
            return ;

        this.local = local;
        this.remote = remote;

        boolean localEmpty = (local.length() == 0);
        boolean localIpv4 = isIpv4Literal(local);
        boolean localIpv6 = isIpv6Literal(local);

        boolean remoteIpv4 = isIpv4Literal(remote);
        boolean remoteIpv6 = isIpv6Literal(remote);

        if ((localEmpty) && (remoteIpv4 || remoteIpv6))
        {
            hasAddress = true;
            isIpv6 = remoteIpv6;
        }
        else if ((!localEmpty) && (localIpv4 || localIpv6 || remoteIpv4 || remoteIpv6))
        {
            hasAddress = true;
            // A mixed pair of literals falls back to IPv4.
            isIpv6 = localIpv6 && remoteIpv6;
        }
        else
        {
            hasAddress = false;
            isIpv6 = true;
        }
    }

    /**
     * Resets this connector by clearing target host
     * details.
     */
    public void reset() {
        hasAddress = false;
        isIpv6 = false;
        local = "";
        remote = "";
    }

    /**
     * @param localPort  Bind to this local port
     * @param remotePort Connect to this remote port
     * @return new Socket if successful, or null otherwise.
     */
    public Socket connect(int localPort, int remotePort, boolean reuseAddress, boolean noProxy) {
        InetAddress myAddress = null;

        try {
            if (!StringUtil.isEmpty(local))
                myAddress = CommonUtil.resolveAddress(local, true);

            InetAddress theirAddress = CommonUtil.resolveAddress(remote, true);

            // A local address is needed only to bind a non-zero local port. It is chosen from the
            // local host's addresses with the same address class as the remote one, or from
            // localhost when the remote is a loopback address.
            if (myAddress == null && localPort != 0) {
                InetAddress[] resolved = InetAddress.getAllByName(theirAddress.isLoopbackAddress() ? "localhost" : InetAddress.getLocalHost().getHostName());

                for (int i = 0; i < resolved.length; i++)
                    if (resolved[i].getClass() == theirAddress.getClass()) {
                        myAddress = resolved[i];
                        break;
                    }

                if (myAddress == null)
                    throw new SshException(1118, "Failed to get a local address for socket");
            }

            Socket s = (noProxy ? new Socket(Proxy.NO_PROXY) : new Socket());
            if (reuseAddress)
                s.setReuseAddress(true);

            if (myAddress != null)
                s.bind(new InetSocketAddress(myAddress, localPort));

            s.connect(new InetSocketAddress(theirAddress, remotePort), timeoutMillis);

            // Any successful connect sets both flags, overriding what setEndpoints selected.
            isIpv6 = true;
            hasAddress = true;

            return s;
        } catch (Exception x) {
            isIpv6 = false;

            return null;
        }
    }

    private boolean isIpv4Literal(String maybeIpv4) {
        String[] parts = StringUtil.split(maybeIpv4, ".");

        if (parts.length != 4)
            return false;

        for (int i = 0; i < parts.length; i++)
            try {
                long part = StringUtil.parseLong(parts[i]);
                if (part < 0 || part > 0xff)
                    return false;
            } catch (Exception e) {
                return false;
            }

        return true;
    }

    private boolean isIpv6Literal(String maybeIpv6) {
        if (StringUtil.isEmpty(maybeIpv6) || !maybeIpv6.contains(":"))
            return false;

        // Only a rough check: any letter is accepted, not just hex digits, and '%' is allowed for
        // a zone suffix.
        for (int i = 0; i < maybeIpv6.length(); i++) {
            char c = maybeIpv6.charAt(i);
            if ((c >= '0') && (c <= '9'))
                continue;
            else if ((c >= 'a') && (c <= 'z'))
                continue;
            else if ((c >= 'A') && (c <= 'Z'))
                continue;
            else if (c == ':')
                continue;
            else if (c == '%')
                continue;

            return false;
        }

        return true;
    }
}
