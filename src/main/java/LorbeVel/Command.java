package LorbeVel;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * One command packet that a client sends to the MySQL protocol server: the command code (the first
 * byte of the payload, e.g. 3 = COM_QUERY) and the arguments the command carries: the text of
 * COM_QUERY and COM_STMT_PREPARE, the database of COM_INIT_DB, the table of COM_FIELD_LIST, and the
 * statement id of the COM_STMT_ commands (with the parameter id and the data of
 * COM_STMT_SEND_LONG_DATA).
 */
class Command
{
    private static final String[] NAMES = { "COM_SLEEP", "COM_QUIT", "COM_INIT_DB", "COM_QUERY", "COM_FIELD_LIST",
            "COM_CREATE_DB", "COM_DROP_DB", "COM_REFRESH", "COM_SHUTDOWN", "COM_STATISTICS", "COM_PROCESS_INFO",
            "COM_CONNECT", "COM_PROCESS_KILL", "COM_DEBUG", "COM_PING", "COM_TIME", "COM_DELAYED_INSERT",
            "COM_CHANGE_USER", "COM_BINLOG_DUMP", "COM_TABLE_DUMP", "COM_CONNECT_OUT", "COM_REGISTER_SLAVE",
            "COM_STMT_PREPARE", "COM_STMT_EXECUTE", "COM_STMT_SEND_LONG_DATA", "COM_STMT_CLOSE", "COM_STMT_RESET",
            "COM_SET_OPTION", "COM_STMT_FETCH", "COM_DAEMON", "COM_BINLOG_DUMP_GTID", "COM_RESET_CONNECTION" };

    private final int code;
    /** The payload after the command code. */
    private final byte[] args;
    private final Charset charset;

    private Command(int code, byte[] args, Charset charset)
    {
        this.code = code;
        this.args = args;
        this.charset = charset;
    }

    /**
     * Reads a command packet's payload; text arguments are decoded with the given charset.
     */
    public static Command parse(byte[] payload, Charset charset) throws QueryParseException
    {
        if (payload == null || payload.length == 0)
            throw new QueryParseException("The command packet is empty.");
        int code = payload[0] & 0xFF;
        byte[] args = Arrays.copyOfRange(payload, 1, payload.length);
        // the COM_STMT_ commands after COM_STMT_PREPARE start with a 4-byte statement id
        if ((code == 23 || code == 24 || code == 25 || code == 26 || code == 28) && args.length < 4)
            throw new QueryParseException("The " + nameOf(code) + " packet has no statement id.");
        if (code == 24 && args.length < 6)
            throw new QueryParseException("The " + nameOf(code) + " packet has no parameter id.");
        return new Command(code, args, charset);
    }

    /**
     * The protocol name of a command code, e.g. COM_QUERY for 3.
     */
    public static String nameOf(int code)
    {
        return code >= 0 && code < NAMES.length ? NAMES[code] : "COM_UNKNOWN(" + code + ")";
    }

    public static String commandName(int code)
    {
        return nameOf(code);
    }

    public static String typeName(int code)
    {
        return nameOf(code);
    }

    public static String describe(int code)
    {
        return nameOf(code);
    }

    public int getCode()
    {
        return this.code;
    }

    public int getCommandCode()
    {
        return getCode();
    }

    public int getType()
    {
        return getCode();
    }

    public int getCommand()
    {
        return getCode();
    }

    /**
     * The arguments as text: the SQL of COM_QUERY and COM_STMT_PREPARE.
     */
    public String getText()
    {
        return new String(this.args, this.charset);
    }

    /**
     * The database COM_INIT_DB switches to.
     */
    public String getDatabase()
    {
        return getText();
    }

    /**
     * The table of COM_FIELD_LIST (its name ends at the first zero byte).
     */
    public String getTableName()
    {
        int end = 0;
        while (end < this.args.length && this.args[end] != 0)
            end++;
        return new String(this.args, 0, end, this.charset);
    }

    /**
     * The statement id of a COM_STMT_ command (4 bytes, little-endian).
     */
    public long getId()
    {
        return readInt(0, 4);
    }

    public long getStatementName()
    {
        return getId();
    }

    /**
     * The parameter that COM_STMT_SEND_LONG_DATA sends data for.
     */
    public int getParameterId()
    {
        return (int) readInt(4, 2);
    }

    /**
     * The bytes COM_STMT_SEND_LONG_DATA appends to its parameter.
     */
    public byte[] getData()
    {
        return this.args.length <= 6 ? new byte[0] : Arrays.copyOfRange(this.args, 6, this.args.length);
    }

    /**
     * What COM_STMT_EXECUTE sends after its statement id, flags and iteration count: the null
     * bitmap, the types and the values of the statement's parameters.
     */
    public byte[] getValues()
    {
        return this.args.length <= 9 ? new byte[0] : Arrays.copyOfRange(this.args, 9, this.args.length);
    }

    private long readInt(int offset, int length)
    {
        long value = 0;
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (this.args[offset + i] & 0xFF);
        return value;
    }
}
