package LorbeVel;

/**
 * Detail level of a trace line: UNKNOWN when none was set, HIGH for timed and pushdown steps.
 */
enum LogLevel
{
    UNKNOWN,
    HIGH
}
