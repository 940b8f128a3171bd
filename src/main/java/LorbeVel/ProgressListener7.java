package LorbeVel;

/**
 * Receives state messages and progress counts.
 */
public interface ProgressListener7 {
	public void onMessage(int state, String message);
	public void onProgress(long finished, int total);
}
