package LorbeVel;

public class DirectoryNameFunction extends AttributeFormatter2 implements Formatter
{
    @Override
    public String formatValue(String value, String[] args) throws ODataException
    {
        // Blank input returns "" without calling kof.o.
        if (kof.M(value))
            return "";
        else
        {
            try
            {
                return kof.o(value);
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
