package LorbeVel;

/**
 * Copy of an ODataException with the same code, message and detail.
 */
class ODataExceptionCopy extends ODataException
{

    public ODataExceptionCopy(ODataException original)
    {
        // Only the code, message and detail are copied, not the cause or the stack trace.
        super(original.getCode(), original.getMessage(), original.getDetail());
    }
}
