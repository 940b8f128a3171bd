package LorbeVel;

/**
 * Interface for transforming blocks of bytes.
 */
public interface ByteTransform {
    /**
     * Implementations hold state across blocks, and this reports whether the transform has
     * completed.
     */
    public boolean isFinished();

    /**
     * @return The block size in bytes.
     */
    public int getBlockSize();

    /**
     * @return The output size in bytes.
     */
    public int getOutputSize();

    /**
     * Apply a transformation on the incoming <var>source</var> byte array.
     * Transform to the <var>dest</var> byte array starting at destPos.
     *
     * @param src     the input byte array.
     * @param srcPos  the starting position in the source array
     * @param srcLen  the length in bytes to transform.
     * @param dest    the destination byte array.
     * @param destPos the dest array offset
     *
     * @return The number of bytes transformed to dest.
     *
     * @exception Exception thrown if an error occurs.
     */
    public int transformBlock(byte[] src, int srcPos, int srcLen, byte[] dest,
        int destPos)
        throws Exception
    ;

    /**
     * Transform the <var>source</var> array returning a new array of transformed
     * data.
     *
     * @param src    the input byte array.
     * @param srcPos the starting position in the source array
     * @param srcLen the length in bytes to transform.
     *
     * @return Transformed source array.
     *
     * @exception Exception thrown if an error occurs.
     */
    public byte[] transform(byte[] src, int srcPos, int srcLen)
        throws Exception
    ;
}
