package LorbeVel;

/**
 * Receives the expressions of a query one by one, between begin and end.
 */
interface ExpressionHandler
{
    void begin() throws Exception;

    void handle(Expression expression) throws Exception;

    void end() throws Exception;
}
