package LorbeVel;

/**
 * Adds nothing to StorageBase.
 */
public class DefaultStorage extends StorageBase
{
}
