package LorbeVel;

import java.util.Vector;

/**
 * One DER element: a sequence of an OID name, an optional criticality boolean and an octet-string
 * value.
 */
class TaggedField {
	/**
	 * Field ID (or unique name)
	 */
	public String	name		= "";
	
	/**
	 * Criticality flag
	 */
	public boolean	critical	= false;

	/**
	 * Binary field value
	 */
	public byte[]	content		= ConfigurableProcessor.EMPTY_BYTES;

	/**
	 * Public read-from method
	 */
	public void readFrom(DerReader reader) {
		reader.beginSequence();
		name = reader.readOid();
		// The boolean is optional when read, and its absence means not critical.
		if (reader.peekTag() == 1) {
			critical = reader.readBoolean();
		} else
			critical = false;
		content = reader.readOctetString();
		reader.endSequence();
	}

	/**
	 * Public write-to method
	 */
	public void writeTo(DerWriter writer) {
		writer.beginSequence();
		writer.writeOid(name);
		// Only a true flag is written, so a false flag is left out and reads back as false.
		if (critical) 
			writer.writeBoolean(true);
		writer.writeOctetString(content);
		writer.endSequence();
	}

	/**
	 * Utility - read-all method (default 0x30 tag)
	 */
	public static void readAll(DerReader reader, Vector<TaggedField> list) {
		readAll(reader, 0x30, list);
	}

	/**
	 * Utility - read-all method (explicit tag variant)
	 */
	public static void readAll(DerReader reader, int tag,
			Vector<TaggedField> list) {
		reader.enter(tag);
		TaggedField field;
		// Elements are read until the enclosing constructed value is used up; an empty container
		// adds nothing to the list.
		while (reader.hasMore()) {
			field = new TaggedField();
			field.readFrom(reader);
			list.add(field);
		} // end of while-block
		reader.leave();
	}

	/**
	 * Utility - write-all method (default 0x30 tag)
	 */
	public static void writeAll(Vector<TaggedField> list, DerWriter writer) {
		// 0x30 is the universal SEQUENCE tag.
		writeAll(list, 0x30, writer);
	}

	/**
	 * Utility - write-all method (explicit tag variant)
	 */
	public static void writeAll(Vector<TaggedField> list, int tag,
			DerWriter writer) {
		writer.beginConstructed(tag);
		TaggedField field;
		for (int i = 0; i < list.size(); i++) {
			field = list.get(i);
			field.writeTo(writer);
		} // end of for-block
		writer.endConstructed();
	}

}
