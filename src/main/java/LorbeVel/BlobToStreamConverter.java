package LorbeVel;

import java.sql.Blob;

// Blob -> BinaryStream
class BlobToStreamConverter implements ValueConverter
{
    /**
     * Passes null and non-Blob values through unchanged, and wraps Blob access failures in an
     * ODataException.
     */
    @Override
    public Object convert(Object value, Context2 context) throws Exception
    {
        if (value == null)
            return null;

        try
        {
            if (!(value instanceof Blob))
                return value;
            return ((Blob)value).getBinaryStream();
        }
        catch (Exception ex)
        {
            throw new ODataException("Blob2BinaryStreamCast", ex.getMessage());
        }
    }
}
