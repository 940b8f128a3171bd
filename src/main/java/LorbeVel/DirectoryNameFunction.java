package LorbeVel;

public class DirectoryNameFunction extends AttributeFormatter2 implements Formatter
{
    @Override
    public String formatValue(String value, String[] args) throws ODataException
    {
        // Blank input returns "" without calling StringUtils.getDirectory.
        if (StringUtils.isBlank(value))
            return "";
        else
        {
            try
            {
                return StringUtils.getDirectory(value);
            }
            catch (Exception x)
            {
                // Fallback: cuts at the last slash or backslash, whichever comes later. For
                // example, "a/b\c" gives "a/b". A result of "." or ".." becomes "".
                int index = Math.max(value.lastIndexOf("\\"), value.lastIndexOf("/"));
                String result = value;
                if (index >= 0)
                {
                    result = value.substring(0, index);
                }
                if ((result.equals("..")) || (result.equals(".")))
                {
                    result = "";
                }
                return result;
            }
        }
    }
}
