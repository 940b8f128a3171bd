package LorbeVel;

/**
 * The response step of a command that the MySQL protocol gives no answer to (e.g.
 * COM_STMT_SEND_LONG_DATA): writes nothing.
 */
final class AckResult implements Clock
{
    @Override
    public void execute() throws RuntimeException
    {
    }

    @Override
    public long getRowCount()
    {
        return -1;
    }
}
