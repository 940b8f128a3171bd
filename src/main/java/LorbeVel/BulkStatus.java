package LorbeVel;

/**
 * The state of a bulk operation a data access runs; a data access that tracks none reports null.
 */
public interface BulkStatus
{
}
