package LorbeVel;

/**
 * Receives progress as a long value.
 */
interface ProgressListener3
{

  public abstract void onProgress(long value);
}
