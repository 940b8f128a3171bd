package LorbeVel;

/**
 * A constructed sequence of head followed by tail, written under tag 48.
 */
class SequenceValue extends Asn1Element {
	EmptyAdapter head;
	Asn1Component tail;

	/**
	 * {zh-cn} 构造函数
	 */
	public SequenceValue() {
		this.head = new EmptyAdapter();
		this.tail = new Asn1Component();
		this.tag = 48;
	}

	/**
	 * {zh-cn} 转换
	 * @param encode {@code DerOutput}
	 */
	@Override
	public void encode(DerOutput encode) throws SshException {
		DerOutput content = new DerOutput();
		this.head.encode(content);
		this.tail.encode(content);
		// The contents are encoded first, so their length is known when they are wrapped.
		content.wrapInTag(this.tag);
		encode.writeRaw(content.toByteArray());
	}

	/**
	 * {zh-cn} 解码序列
	 * @param data {@code byte[]}
	 * @param position {@code int}
	 * @return {@code int}
	 */
	@Override
	protected int decodeContent(byte[] data, int position) {
		int offset = position;
		offset = this.head.decode(data, offset);
		// Decoding stops at the first part that fails. finishDecode runs only when both parts
		// decoded.
		if (!this.head.decoded) {
			return offset;
		} else {
			offset = this.tail.decode(data, offset);
			return !this.tail.decoded ? offset : this.finishDecode(data, offset);
		}
	}
}
