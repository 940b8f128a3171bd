package LorbeVel;

import java.util.HashMap;

/**
 * A file or directory of a storage provider: its provider, its absolute path within the
 * provider, its name and type, its times in epoch milliseconds (-1 when unknown) and the extra
 * attributes a provider keeps for it (such as an item id).
 */
public class StorageNode implements Cloneable {
	public enum NodeType {
		UNKNOWN, FILE, DIRECTORY
	}

	private StorageProvider provider;
	private String absolutePath;
	private String name;
	private NodeType type;
	private long lastModified = -1L;
	private long createdTime = -1L;
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * A node whose type is not known yet; its name is the last segment of the path.
	 */
	public StorageNode(StorageProvider provider, String absolutePath) {
		this.provider = provider;
		this.absolutePath = absolutePath == null ? "" : absolutePath;
		this.name = nameOf(this.absolutePath);
		this.type = NodeType.UNKNOWN;
	}

	public StorageNode(StorageProvider provider, String absolutePath, boolean isFile) {
		this(provider, absolutePath);
		this.type = isFile ? NodeType.FILE : NodeType.DIRECTORY;
	}

	public StorageNode(StorageProvider provider, String absolutePath, String name, boolean isFile) {
		this(provider, absolutePath, isFile);
		this.name = name;
	}

	public StorageNode(StorageProvider provider, String absolutePath, String name, boolean isFile, long lastModified) {
		this(provider, absolutePath, name, isFile);
		this.lastModified = lastModified;
	}

	public StorageNode(StorageProvider provider, String absolutePath, String name, boolean isFile, long lastModified,
			long createdTime) {
		this(provider, absolutePath, name, isFile, lastModified);
		this.createdTime = createdTime;
	}

	private static String nameOf(String path) {
		String p = path;
		while (p.endsWith("/") || p.endsWith("\\"))
			p = p.substring(0, p.length() - 1);
		int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
		return i < 0 ? p : p.substring(i + 1);
	}

	public StorageProvider getProvider() {
		return provider;
	}

	/**
	 * The provider the node belongs to, which is the root every path of the node starts from.
	 */
	public StorageProvider getRoot() {
		return provider;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public String getPath() {
		return absolutePath;
	}

	/**
	 * The path as the local file system writes it: with the platform separator for local
	 * files, else unchanged.
	 */
	public String getLocalPath() {
		if (provider == SchemeType.LOCAL && absolutePath != null)
			return absolutePath.replace('/', java.io.File.separatorChar);
		return absolutePath;
	}

	public String getName() {
		return name;
	}

	public NodeType getType() {
		return type;
	}

	public void setType(NodeType type) {
		this.type = type;
	}

	public boolean isFile() {
		return type == NodeType.FILE;
	}

	public boolean isDirectory() {
		return type == NodeType.DIRECTORY;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public HashMap<String, Object> getAttributes() {
		return attributes;
	}

	public String getAttribute(String key) {
		Object value = attributes.get(key);
		return value == null ? null : value.toString();
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/**
	 * Extra information a provider keeps for the node; it is kept with the attributes.
	 */
	public String getExtraInfo(String key) {
		return getAttribute(key);
	}

	public void setExtraInfo(String key, String value) {
		setAttribute(key, value);
	}

	@Override
	public StorageNode clone() {
		try {
			StorageNode copy = (StorageNode) super.clone();
			copy.attributes = new HashMap<String, Object>(attributes);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return absolutePath;
	}
}
