package LorbeVel;

/**
 * A response step that a protocol command handler returns; it runs like any CommandResult.
 */
interface Clock extends ExecutionStep
{
}
