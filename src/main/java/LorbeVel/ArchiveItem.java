package LorbeVel;

/**
 * An entry of an archive component's item list (ArchiveBase.items): an ArchiveEntry with its
 * compressed size.
 */
public class ArchiveItem extends ArchiveEntry {
	private long compressedSize = 0L;

	public long getCompressedSize() {
		return this.compressedSize;
	}

	public void setCompressedSize(long compressedSize) {
		this.compressedSize = compressedSize;
	}
}
