package LorbeVel;

/**
 * The warning count and server status flags an EOF response of the MySQL protocol server carries.
 */
final class ResultCode
{
    private final int warnings;
    private final int status;

    ResultCode(int warnings, int status)
    {
        this.warnings = warnings;
        this.status = status;
    }

    int getWarnings()
    {
        return this.warnings;
    }

    int getStatus()
    {
        return this.status;
    }
}
