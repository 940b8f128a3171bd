package LorbeVel;

/**
 * Event callbacks for status, progress, files, names and data chunks.
 */
public interface ExtendedResource extends ConfigBase {
	void onStatus(int index, boolean[] skip);

	void onProgress(int percent);

	void onFile(String description, int code, int index, String name, boolean[] ignore);

	void onNames(String[] names, boolean[] overwrite);

	void onData(byte[] data, String name, long position, int percent);
}
