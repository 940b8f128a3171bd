package LorbeVel;

/**
 * The values of an OK response of the MySQL protocol server: rows affected, last insert id,
 * warning count and an optional message (null gives the default "Records: n Warnings: m").
 */
class OkResult
{
    private final int affectedRows;
    private final int lastInsertId;
    private final int warnings;
    private final String message;

    OkResult(int affectedRows)
    {
        this(affectedRows, 0, 0, null);
    }

    OkResult(int affectedRows, int lastInsertId, int warnings, String message)
    {
        this.affectedRows = affectedRows;
        this.lastInsertId = lastInsertId;
        this.warnings = warnings;
        this.message = message;
    }

    int getAffectedRows()
    {
        return affectedRows;
    }

    int getLastInsertId()
    {
        return lastInsertId;
    }

    int getWarnings()
    {
        return warnings;
    }

    String getMessage()
    {
        return message;
    }
}
