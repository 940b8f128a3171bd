package LorbeVel;

public class ConfigCopy extends ArchiveEntry
{
	public ConfigCopy(){
		super();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a new entry field by field instead of calling super.clone().
		ConfigCopy copy = new ConfigCopy();

		copy.setName(getName());
		copy.setSize(getSize());

		copy.setModifiedTime(getModifiedTime());
		copy.setFlags(getFlags());
		copy.setMode(getMode());

		copy.setOwner(getOwner());
		copy.setGroup(getGroup());

		copy.setComment(getComment());
		copy.setLinkTarget(getLinkTarget());
		copy.setData(getData());
		copy.setHash(getHash());
		copy.setDevice(getDevice());
		copy.setCreatedTime(getCreatedTime());
		copy.setAccessTime(getAccessTime());
		copy.setLabel(getLabel());
		copy.setExtra(getExtra());
		copy.setChecksum(getChecksum());
		return copy;
	}
}
