package LorbeVel;

/**
 * One 512-byte tar header as TarArchive builds and reads it: name, mode field, size, modification
 * time, link targets, type flags and where the entry's data starts.
 */
class TarHeader {
	String name = "";
	/** The 8-byte octal mode field, as stored. */
	byte[] modeBytes = { '0', '0', '0', '0', '6', '4', '4', 0 };
	long size = 0L;
	long modTime = 0L;
	long checksum = 0L;
	String symlinkTarget = "";
	String hardLinkTarget = "";
	boolean isDirectory = false;
	/** A GNU long-name entry ('L'): its data is the name of the entry that follows. */
	boolean isLongName = false;
	long dataOffset = 0L;

	void resetLinks() {
		this.symlinkTarget = "";
		this.hardLinkTarget = "";
	}
}
