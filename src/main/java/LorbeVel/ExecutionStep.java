package LorbeVel;

/**
 * The planned response to one statement of a query sent to the MySQL protocol server.
 */
interface ExecutionStep extends CommandResult
{
}
