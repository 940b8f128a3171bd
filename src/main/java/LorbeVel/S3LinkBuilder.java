package LorbeVel;

/**
 * Builds an s3:// link from the shared key, access key, bucket and path arguments.
 */
public class S3LinkBuilder extends AttributeFormatter implements Formatter
{
    @Override
    public String formatValue(String inputValue, String[] formatArgs) throws ODataException
    {
        if (formatArgs.length < 4) {
            throw new ODataException(
                    "missingparameters",
                    "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link"
            );
        } else {
            // The link carries both keys in plain text in its query string; only the path is
            // escaped. Any arguments beyond the fourth are ignored.
            return "s3://" + formatArgs[2] + ".s3.amazonaws.com/" + BlobLinkBuilder.encodeBlobPath(formatArgs[3]) + "?SharedKey=" + formatArgs[0] + "&AccessKey=" + formatArgs[1];
        }
    }
}
