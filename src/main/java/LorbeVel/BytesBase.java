package LorbeVel;

/** Base class for transforms that work on byte arrays. */
abstract class BytesBase extends BlockTransform {
    /** Copy of the data to operate on. */
    protected byte[] dataCopy = new byte[0];
    
    /** Set the data to be transformed.
      *  @param  data  Array of raw data to operate on.
      */
    public void setData(byte[] data)
                 throws InvalidPaddingException
    {
        // The array is cloned so later changes by the caller do not affect the transform.
        dataCopy = data.clone();
    }
}
