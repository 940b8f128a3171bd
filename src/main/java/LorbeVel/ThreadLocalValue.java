package LorbeVel;

/**
 * A value held separately for each thread.
 */
class ThreadLocalValue<T> extends ThreadLocal<T>
{
}
