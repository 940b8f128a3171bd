package LorbeVel;

/**
 * Listener of an ExcelFacade (tar archive): begin entry, progress, error, overwrite and data
 * events, as ExtendedResource receives them.
 */
public interface ExtendedResourceListener {
	void onStatus(int index, boolean[] skip);

	void onProgress(int percent);

	void onFile(String description, int code, int index, String name, boolean[] ignore);

	void onNames(String[] names, boolean[] overwrite);

	void onData(byte[] data, String name, long position, int percent);
}
