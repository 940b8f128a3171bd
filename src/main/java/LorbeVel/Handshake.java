package LorbeVel;

import java.nio.charset.Charset;

/**
 * The login of one client of the MySQL-protocol server: the greeting with a fresh scramble, the
 * client's handshake response (user, auth reply, database, auth plugin), an auth switch to
 * mysql_native_password when the client answered for another plugin, and the OK that ends it.
 * No credentials are checked here; the server's authenticator, when it has one, checks them.
 */
final class Handshake
{
    /** The user, the scramble sent and the client's reply to it. */
    static final class AuthData
    {
        final String user;

        final byte[] scramble;

        final byte[] response;

        AuthData(String user, byte[] scramble, byte[] response)
        {
            this.user = user;
            this.scramble = scramble;
            this.response = response;
        }
    }

    private static final String NATIVE_PASSWORD = "mysql_native_password";

    private static final int CLIENT_CONNECT_WITH_DB = 0x8;
    private static final int CLIENT_SSL = 0x800;
    private static final int CLIENT_SECURE_CONNECTION = 0x8000;
    private static final int CLIENT_PLUGIN_AUTH = 0x80000;
    private static final int CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA = 0x200000;

    /** utf8_general_ci. */
    private static final int CHARSET = 33;
    /** Autocommit. */
    private static final int SERVER_STATUS = 2;

    private final String sessionId;

    private final ServerContext context;

    private HandshakeState state = HandshakeState.IDLE_STATE;

    /** The sequence id of the last packet sent. */
    private byte sequence;

    private byte[] scramble;

    private String serverInfo;

    private MessageLogger2 logger;

    private String user;

    private byte[] response;

    private String database;

    Handshake(String sessionId, ServerContext context, SessionManager sessionManager)
    {
        this.sessionId = sessionId;
        this.context = context;
    }

    void setServerInfo(String serverInfo)
    {
        this.serverInfo = serverInfo;
    }

    void setLogger(MessageLogger2 logger)
    {
        this.logger = logger;
    }

    HandshakeState getState()
    {
        return state;
    }

    /** The database the client asked for, or null. */
    String getDatabase()
    {
        return database;
    }

    /** The provider of the server the client reached. */
    String getProviderKey()
    {
        return serverInfo;
    }

    AuthData getAuthData()
    {
        return new AuthData(user, scramble, response);
    }

    /**
     * The protocol 10 greeting packet announcing the server version and offering
     * mysql_native_password with a new scramble (and TLS when ssl is set).
     */
    byte[] createGreeting(int sequenceId, int connectionId, boolean ssl, String serverVersion) throws Exception
    {
        long capabilities = context.resolver.resolve(OptionResolver.DEFAULT_KEY, PacketCodec.DEFAULT_FLAGS);
        if (ssl)
            capabilities |= CLIENT_SSL;
        byte[] first = PacketCodec.randomBytes8();
        byte[] second = PacketCodec.randomBytes12();
        scramble = new byte[first.length + second.length];
        System.arraycopy(first, 0, scramble, 0, first.length);
        System.arraycopy(second, 0, scramble, first.length, second.length);

        MemoryOutputStream body = new MemoryOutputStream();
        body.writeByte(10);
        PacketCodec.writeNullTerminatedString(body, serverVersion, CharsetConstants.DEFAULT_CHARSET);
        body.writeInt32(connectionId);
        body.writeBytes(first);
        body.writeByte(0);
        body.writeInt16((int) capabilities);
        body.writeByte(CHARSET);
        body.writeInt16(SERVER_STATUS);
        body.writeInt16((int) (capabilities >>> 16));
        body.writeByte(scramble.length + 1);
        body.writeBytes(new byte[10]);
        body.writeBytes(second);
        body.writeByte(0);
        PacketCodec.writeNullTerminatedString(body, NATIVE_PASSWORD, CharsetConstants.DEFAULT_CHARSET);
        sequence = (byte) sequenceId;
        state = HandshakeState.SentScramble;
        return PacketCodec.wrapPacket(body, sequence);
    }

    /**
     * Reads the client's handshake response under the capabilities both sides have; answers with
     * OK, or with an auth switch request when the client answered for another plugin than
     * mysql_native_password, or with an error when the response cannot be read.
     */
    byte[] verifyResponse(byte[] payload, OptionResolver resolver, ByteSink sink)
    {
        byte reply = (byte) (sequence + 2);
        String plugin = NATIVE_PASSWORD;
        try
        {
            MySqlPacketReader in = new MySqlPacketReader(payload);
            long capabilities = (in.readInt() & 0xFFFFFFFFL)
                    & resolver.resolve(OptionResolver.DEFAULT_KEY, PacketCodec.DEFAULT_FLAGS);
            in.readInt();
            in.readUnsignedByte();
            in.readBytes(23);
            Charset charset = CharsetConstants.DEFAULT_CHARSET;
            user = PacketCodec.readNullTerminatedString(in, charset, 1);
            if ((capabilities & CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA) != 0)
                response = in.readBytes((int) PacketCodec.readLengthEncodedInteger(in));
            else if ((capabilities & CLIENT_SECURE_CONNECTION) != 0)
                response = in.readBytes(in.readUnsignedByte());
            else
                response = PacketCodec.readNullTerminatedString(in, charset, 1).getBytes(charset);
            if ((capabilities & CLIENT_CONNECT_WITH_DB) != 0 && in.hasRemaining())
                database = PacketCodec.readNullTerminatedString(in, charset, 1);
            if (database != null && database.isEmpty())
                database = null;
            if ((capabilities & CLIENT_PLUGIN_AUTH) != 0 && in.hasRemaining())
                plugin = PacketCodec.readNullTerminatedString(in, charset, 1);
        }
        catch (Exception e)
        {
            String message = TextFormat.format("The handshake response cannot be read: {0}", ErrorFormat.describe(e));
            logger.log(0, sessionId, message);
            return PacketCodec.errorPacket(reply, ErrorCode.BAD_HANDSHAKE.withMessage(message), CharsetConstants.DEFAULT_CHARSET);
        }
        sequence = reply;
        if (NATIVE_PASSWORD.equalsIgnoreCase(plugin))
            return accept();
        state = HandshakeState.AuthSwitch;
        try
        {
            return PacketCodec.authSwitchRequestPacket(sequence, scramble, NATIVE_PASSWORD);
        }
        catch (Exception e)
        {
            throw new RuntimeCryptoException(e);
        }
    }

    /** Takes the client's mysql_native_password reply to the auth switch request. */
    byte[] switchAuth(byte[] payload)
    {
        response = payload;
        sequence = (byte) (sequence + 2);
        return accept();
    }

    private byte[] accept()
    {
        state = HandshakeState.Authenticated;
        return PacketCodec.okPacket(sequence, 0, 0, 0, "", false, CharsetConstants.DEFAULT_CHARSET);
    }
}
