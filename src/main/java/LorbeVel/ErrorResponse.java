package LorbeVel;

/**
 * The error response of a handshake or field list request.
 */
class ErrorResponse extends ErrorResult
{
    ErrorResponse(TaskContext owner, ErrorCode error)
    {
        super(owner, error);
    }
}
