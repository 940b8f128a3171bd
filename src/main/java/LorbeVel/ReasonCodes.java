package LorbeVel;

/**
 * The reason codes of the OFTP End Session (ESID) command and their texts.
 */
class ReasonCodes
{
    private static final String[] TEXTS = {
        "Normal session termination", "Command not recognised", "Protocol violation",
        "User code not known", "Invalid password", "Local site emergency close down",
        "Command contained invalid data", "Exchange Buffer size error", "Resources not available",
        "Time out", "Mode or capabilities incompatible", "Invalid challenge response",
        "Secure authentication requirements incompatible"
    };

    /** The code as the two digits the command carries, e.g. 3 gives "03". */
    public static String formatCode(int code)
    {
        return (code < 10 ? "0" : "") + code;
    }

    /** The given reason text, or the standard text of the code when none is given. */
    public static String formatReason(int code, String text)
    {
        if (text != null && text.length() > 0)
        {
            return text;
        }
        if (code >= 0 && code < TEXTS.length)
        {
            return TEXTS[code];
        }
        return code == 99 ? "Unspecified Abort code" : "";
    }
}
