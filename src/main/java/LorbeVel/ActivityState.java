package LorbeVel;

/**
 * Whether a protocol session is running a command.
 */
enum ActivityState
{
    Idle,
    Busy
}
