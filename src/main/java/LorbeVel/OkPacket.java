package LorbeVel;

/**
 * The OK response of a statement that changed rows.
 */
class OkPacket extends OkResult
{
    OkPacket(int affectedRows)
    {
        super(affectedRows);
    }

    OkPacket(int affectedRows, int lastInsertId, int warnings, String message)
    {
        super(affectedRows, lastInsertId, warnings, message);
    }
}
