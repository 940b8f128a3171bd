package LorbeVel;

/**
 * Told of each path a JSON or XML parser enters and leaves, with the leaf value found there (null
 * when the path closes with no value of its own).
 */
public interface ParseListener {

	void startPath(StringBuilder path);

	void endPath(StringBuilder path, String value);
}
