package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a feed file after a row is handled and passes its text to a feed parser.
 */
public class FileFeedListener implements RowListener
{
    private String fileName = "";
    private FeedParser parser = null;
    private String basePath = "";

    public FileFeedListener(String basePath)
    {
        this.basePath = basePath;
    }

    @Override
    public void handle(CallContext2 context, boolean success) throws ODataException
    {
        String path = basePath + fileName;
        InputStream output = null;
        try
        {
            byte[] temp = new byte[2048];
            int i;

            String safePath = path;
            if (path.startsWith("file://"))
            {
                safePath = path.substring(7);
            }

            String resolvedPath = ItemUtils.resolvePath(context, safePath);

            output = new FileInputStream(resolvedPath);

            parser = new FeedParser(context);

            // The whole file is collected before it is decoded, so multibyte characters are never
            // split between chunks.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while ((i = output.read(temp)) != -1)
            {
                buffer.write(temp, 0, i);
            }
            if (buffer.size() > 0)
            {
                String array = StringUtils.bytesToString(buffer.toByteArray(), 0, buffer.size());
                parser.parseText(array);
            }

            // Parse errors show up as a stored error code and not as an exception, so they are
            // checked after the whole file is read.
            if (parser.getErrorCode() != null)
            {
                throw new ODataException(parser.getErrorCode(), parser.getErrorMessage());
            }
        }
        catch (IOException ex)
        {
            throw new ODataException("rsb:call", "The feed file " + path + " could not be read because of the following error. " + CodedException.messageOf(ex));
        }
        finally
        {
            try { if (output != null) output.close(); } catch(IOException ex) {};
        }
    }
}
