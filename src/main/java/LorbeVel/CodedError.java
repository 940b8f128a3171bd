package LorbeVel;

/**
 * An SshException that carries a numeric code.
 */
class CodedError extends SshException
{
    CodedError(int code, String msg)
    {
        super(code, msg);
    }
}
