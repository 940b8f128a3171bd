package LorbeVel;

import java.util.Hashtable;

class ConnectionControl
{
    private LogReceiver logSink;
    private LogSocket socket;
    private PeerManager connectionManager;

    private boolean active;
    private Hashtable pendingBytes;

    private ArchiveEventListener logger;

    public void setFlushEnabled(boolean flushEnabled)
    {
        socket.setFlushEnabled(flushEnabled);
        connectionManager.setFlushEnabled(flushEnabled);
    }

    public void setReadMode(boolean isRegular)
    {
        connectionManager.setReadMode(isRegular);
    }

    public void setHandler(Certificate2 control)
    {
        socket.setHandler(control);
    }

    public boolean isActive()
    {
        return active;
    }

    // throws: SshException
    public void setActive(boolean newValue)
    {
        // Activating twice throws; deactivating an inactive control is allowed.
        if (isActive() && newValue)
            throw new SshException(104,
                "Control is already Active.");

        if (newValue)
        {
            connectionManager.setLocalHost(logSink.getLocalHost());
            connectionManager.setLocalPort(logSink.getLocalPort());
            connectionManager.setListening(true);

            // A port of 0 is replaced by the one the manager actually listens on.
            if (logSink.getLocalPort() == 0)
                logSink.setLocalPort(connectionManager.getLocalPort());

            // Use the manager's host when none is set
            if (StringUtil.isEmpty(logSink.getLocalHost()))
                logSink.setLocalHost(connectionManager.getLocalHost());
        }
        else
        {
            connectionManager.setListening(false);
            configureTimeouts(false);
        }

        active = newValue;
        // Any partly received log data from earlier connections is discarded on every state
        // change.
        pendingBytes = new Hashtable();
    }

    // throws: SshException
    public String configure(ParameterToken param)
        throws SshException
    {

        if (param.nameEquals("UseIPv6"))
        {
            // A valueless UseIPv6 goes to the socket only; with a value the manager is configured
            // first.
            if (param.isValueless())
                return socket.configure(param);
            connectionManager.configure(param);
            return socket.configure(param);
        }

        return socket.configure(param);
    }

    public void setTrackId(int track_id)
    {
        socket.setTrackId(track_id);
    }

    private void configureTimeouts(boolean infinite)
    {
        // The timeout is set to 60 before changing blocking mode and then restored from the log
        // sink.
        socket.setTimeout(60);
        socket.setBlocking(infinite);
        socket.setTimeout(logSink.getTimeout());
    }

    /**
     * Buffers bytes per address and track; a message is either a decimal length, a space and that
     * many bytes, or a line ended by CR, LF or NUL.
     */
    private void parseLogMessages(byte[] rb, String ipAddress, int trackId)
    {
        String key = ipAddress + ":" + trackId;

        ByteBuilder bb = null;
        if (!pendingBytes.containsKey(key))
        {
            bb = new ByteBuilder();

            CommonUtil.mapPut(pendingBytes, key, bb);
        }
        else
        {
            bb = (ByteBuilder) CommonUtil.mapGet(pendingBytes, key);
        }

        bb.append(rb);

        byte[] buf = bb.getBuffer();
        int length = bb.length();
        int startIx = 0;
        int endIx = 0;

        while (startIx < length)
        {
            // Expecting a byte block
            if (buf[startIx] >= '1' && buf[startIx] <= '9')
            {
                // Search for space ' ' after numeric digits
                int csize = 0;
                for (endIx = startIx; endIx < length; ++endIx)
                {
                    if (buf[endIx] >= '0' && buf[endIx] <= '9')
                    {
                        // e.g. "12 " gives a length of 12.
                        csize = 10 * csize + (buf[endIx] - '0');
                    }
                    else if (buf[endIx] == ' ')
                    {
                        // Skip space
                        endIx++;

                        break;
                    }
                    else
                    {
                        // Invalid byte count, ignore it and wait for next
                        // logBytes() call.

                        logLine(
                            -1,
                            "Received invalid log message '"
                                + StringUtil.toDisplayString(buf, 0, length)
                                + "', ignore it.");

                        // A non-digit before the space discards all buffered data, including any
                        // earlier complete messages not yet parsed.
                        bb.clear();

                        return;
                    }
                }

                // An incomplete framed message is kept, with already-consumed bytes dropped, until
                // more data arrives.
                if (endIx < length && ((length - endIx) >= csize))
                {
                    logSink.onLogMessage(
                        StringUtil.decode(buf, endIx, csize),
                        ipAddress,
                        trackId);

                    startIx = endIx + csize;
                }
                else
                {
                    // Save the leftover

                    if (startIx > 0)
                    {
                        bb.remove(0, startIx);
                    }

                    return;
                }
            }
            else
            {
                // Expecting a text block

                // Search for line feed or line break

                for (endIx = startIx;
                    endIx < length && buf[endIx] != '\n'
                        && buf[endIx] != '\r' && buf[endIx] != 0; ++endIx)
                {
                }

                // Empty lines are skipped one terminator at a time; a line with no terminator yet
                // waits for more data.
                if (endIx < length && endIx - startIx > 0)
                {
                    logSink.onLogMessage(
                        StringUtil.decode(buf, startIx, endIx - startIx),
                        ipAddress,
                        trackId);

                    // Read past all trailing \r \n \0s.

                    for (startIx = endIx;
                        startIx < length
                            && (buf[startIx] == '\n' || buf[startIx] == '\r'
                                || buf[startIx] == 0); ++startIx)
                    {
                    }

                    // If found data non-newline break the loop and parse
                    // further, Otherwise, start over from new logBytes() call.

                    if (startIx < length)
                    {
                        continue;
                    }
                    else
                    {
                        // Everything was consumed, so the buffer is emptied rather than trimmed.
                        bb.clear();

                        return;
                    }
                }
                else if (endIx < length)
                {
                    startIx = endIx + 1;

                    continue;
                }
                else
                {
                    // Save the leftover

                    if (startIx > 0)
                    {
                        bb.remove(0, startIx);
                    }

                    return;
                }
            }
        }

        // Save the leftover

        if (startIx > 0)
        {
            bb.remove(0, startIx);
        }
    }

    public void logMessage(String ipAddress, int trackId, String message)
    {
        PeerInfo pi = connectionManager.findPeer(ipAddress);

        if (pi != null)
            logLevelMessage(
                pi.getHostName(),
                pi.getPort(),
                trackId,
                message);
    }

    public void logWarningMessage(String ipAddress, int trackId,
        String message)
    {
        PeerInfo pi = connectionManager.findPeer(ipAddress);

        if (pi != null)
            logMessageAtLevel(
                pi.getHostName(),
                pi.getPort(),
                trackId,
                message);
    }

    public void logConnectionMessage(String ipAddress, int trackId, String fmt)
    {
        logLine(trackId, "Connection[" + ipAddress + "]: " + fmt);
    }

    public void logNone(String message)
    {

    }

    public void logMessage(int trackId, String message)
    {
        logLevelMessage(
            socket.getHostName(),
            socket.getPort(),
            trackId,
            message);
    }

    public void logInfoMessage(String ipAddress, int trackId, String message)
    {
        logSimple(ipAddress, trackId, message);
    }

    public void logBytes(byte[] rb, boolean proto)
    {
        parseLogMessages(rb, socket.getHostAddress(), socket.getPort());
    }

    public void logWarningMessage(int trackId, String message)
    {
        logMessageAtLevel(
            socket.getHostName(),
            socket.getPort(),
            trackId,
            message);
    }

    public void logMessageLevel(int trackId, String message)
    {
        logLine(trackId, message);
    }

    public void logClear()
    {

    }

    public void logBytes(String ipAddress, byte[] rb, boolean proto)
    {
        PeerInfo pi = connectionManager.findPeer(ipAddress);

        if (pi != null)
            parseLogMessages(rb, pi.getHostAddress(), pi.getPort());

    }

    public void logSqlMessage(String message)
    {
        logStatus(
            socket.getHostName(),
            socket.getPort(),
            message);
    }

    public void logPacket(byte[] data, String message, String param3,
        String param4, boolean[] param5)
    {
        logPacketAlt(
            socket.getHostAddress(),
            socket.getPort(),
            data,
            message,
            param3,
            param4,
            param5);
    }

    public void logParameters(Object remoteId, String param2, String param3,
        int[] param4, String[] key, String[] param6, String[] param7)
    {

    }

    public void logPacketFor(Object remoteId, byte[] data, String message,
        String param4, String param5, boolean[] param6)
    {
        PeerInfo pi = connectionManager.findPeer(remoteId);

        if (pi != null)
        {
            logPacket(
                pi.getHostName(),
                pi.getPort(),
                data, message, param4,
                param5,
                param6);
        }
    }

    public void logFor(Object remoteId, String message)
    {
        PeerInfo pi = connectionManager.findPeer(remoteId);

        if (pi != null)
            logStatus(
                pi.getHostName(),
                pi.getPort(),
                message);
    }

    public void logLevelMessage(String hostId, int portId, int trackId,
        String message)
    {
        if (logger != null)
            logger.notifyLink(hostId,
                portId, trackId, message);
    }

    public void logMessageAtLevel(String hostId, int portId, int trackId,
        String message)
    {
        if (logger != null)
            logger.notifyAlias(hostId,
                portId, trackId, message);
    }

    public void logSimple(String hostId, int portId, String message)
    {
        if (logger != null)
            logger.notifyEntry(hostId,
                portId, message);
    }

    public void logPacket(String hostId, int portId, byte[] data,
        String param3, String param4, String param5, boolean[] param6)
    {
        if (logger != null)
            logger.notifyDataAlias(hostId,
                portId, data, param3,
                param4, param5, param6);
    }

    public void logPacketAlt(String hostId, int portId, byte[] data,
        String param3, String param4, String param5, boolean[] param6)
    {
        if (logger != null)
            logger.notifyData(hostId,
                portId, data, param3,
                param4, param5, param6);
    }

    public void logStatus(String hostId, int portId, String message)
    {
        if (logger != null)
            logger.notifyNote(hostId,
                portId, message);
    }

    public void logLine(int trackId, String message)
    {
        if (logger != null)
            logger.notifyStatus(
                trackId, message);
    }

    public void logBooleans(String param1, int param2, boolean[] param3)
    {

    }
}
