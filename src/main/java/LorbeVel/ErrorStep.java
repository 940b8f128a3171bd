package LorbeVel;

/**
 * The error response of a planned statement.
 */
class ErrorStep extends ErrorResult
{
    ErrorStep(TaskContext owner, ErrorCode error)
    {
        super(owner, error);
    }
}
