package LorbeVel;

/**
 * The response to one command of the MySQL protocol server: execute writes it to the client, and
 * getRowCount gives the number of rows it holds (negative when none are counted).
 */
interface CommandResult
{
    void execute() throws RuntimeException;

    long getRowCount();
}
