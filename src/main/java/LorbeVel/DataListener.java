package LorbeVel;

/**
 * Listener for component messages and raw data, in addition to record and progress callbacks.
 */
public abstract interface DataListener extends ProgressListener2 {
   public abstract void onMessage(int code, String message);

   public abstract void onWarning(int code, String message);

   public abstract void onDebug(int code, String message);

   public abstract void onData(byte[] data);

   public abstract void onBinaryData(byte[] data);
}
