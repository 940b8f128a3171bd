package LorbeVel;

/**
 * The HTTP test file a request is asked to generate (__genhttptestfile): the file's path, the
 * folder that streamed bodies go to (__genhttptestfilestreamdir) and the generation parameters
 * (__genhttptestfileparams). The folder and parameters may be null.
 */
class GeneratedFile {
	private final String path;
	private final String streamDir;
	private final String params;

	private GeneratedFile(String path, String streamDir, String params) {
		this.path = path;
		this.streamDir = streamDir;
		this.params = params;
	}

	static GeneratedFile create(String path, String streamDir, String params) {
		return new GeneratedFile(path, streamDir, params);
	}

	String getPath() {
		return path;
	}
}
