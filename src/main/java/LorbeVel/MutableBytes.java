package LorbeVel;

/**
 * Byte transform whose data can be read and replaced.
 */
public interface MutableBytes extends ByteTransform {
	public byte[] getBytes();
	public void setBytes(byte[] bytes);
}
