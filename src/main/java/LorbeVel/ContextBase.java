package LorbeVel;

import java.util.Vector;

/**
 * An X.500 name: a sequence of relative distinguished names, each a set of attribute type/value
 * items, kept in the order they were read.
 */
class ContextBase {

	public Vector<FieldList> names = new Vector<FieldList>();

	public void decode(DerReader reader) {
		reader.enterSequence();
		while (reader.hasMore()) {
			FieldList name = new FieldList();
			name.readFrom(reader);
			names.add(name);
		}
		reader.exitSequence();
	}

	public void read(DerReader reader) {
		decode(reader);
	}

	public void encode(DerWriter writer) {
		writer.beginSequence();
		for (int i = 0; i < names.size(); i++)
			names.get(i).writeTo(writer);
		writer.endSequence();
	}

	public void write(DerWriter writer) {
		encode(writer);
	}
}
