package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A tar entry of TarArchive: the local file it comes from or goes to (source path), the name stored
 * in the archive, the octal mode field and the symbolic or hard link it stands for. An entry added
 * with data (ArchiveEntry.setData) is read from that data instead of its source file.
 */
class DefaultMs extends ArchiveItem {
	private String sourcePath = "";
	private byte[] modeBytes = null;
	private String hardLinkTarget = "";

	public String getSourcePath() {
		return this.sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath == null ? "" : sourcePath;
	}

	public void setStoredName(String name) {
		setName(name);
	}

	public String getSymlinkTarget() {
		return getLinkTarget();
	}

	public void setSymlinkTarget(String target) {
		setLinkTarget(target == null ? "" : target);
	}

	public String getHardLinkTarget() {
		return this.hardLinkTarget;
	}

	public void setHardLinkTarget(String target) {
		this.hardLinkTarget = target == null ? "" : target;
	}

	public long getLastModified() {
		return getModifiedTime();
	}

	public void setLastModified(long time) {
		setModifiedTime(time);
	}

	/** The 8-byte octal mode field of the tar header, or null when none was read or set. */
	public byte[] getModeBytes() {
		return this.modeBytes;
	}

	public void setModeBytes(byte[] modeBytes) {
		this.modeBytes = modeBytes;
	}

	/** The permission digits (owner, group, others) of the mode field, e.g. "644". */
	public String getModeString() {
		int value = 0;
		if (this.modeBytes != null) {
			for (byte b : this.modeBytes) {
				if (b >= '0' && b <= '7') {
					value = value * 8 + (b - '0');
				}
			}
		} else {
			value = getMode();
		}
		return Integer.toOctalString(0x1000 | (value & 0777)).substring(2);
	}

	/** The entry's data as a stream when it was given as data, else null (the source file is read). */
	public InputStream openStream() {
		byte[] data = getData();
		return data == null ? null : new ByteArrayInputStream(data);
	}
}
