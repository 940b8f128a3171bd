package LorbeVel;

public interface FrameSink extends BaseCallback {
	/**
	 * Each method reports one kind of frame event. onFrameEnd is the last notification.
	 */
	public void onFrameText (int row, String message);
	public void onFrameIndexed (String element, int index, String value); 
	public void onFrameBytes (byte[] content, boolean isSpecial);
	public void onFrameStatus (int row, String message);
	public void onFrameNotice (int row, String message);
	public void onFrameEnd ();
	
}
