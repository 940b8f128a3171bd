package LorbeVel;

/**
 * Formatter that emits one QR code image tag per parameter; the width, height and encoding come
 * from options in that order.
 */
public class
    QrCodeGenerator
    implements Formatter
{
    @Override
    public String
    format(String[] params, String[] options)
        throws ConnectorException
    {
        String temp = "";

        String encoding = "UTF-8";

        String height = "150";
        String width = "150";
        // Options that are not given keep their defaults of 150 by 150 and UTF-8.
        if(options.length > 0)
            width = options[0];

        if(options.length > 1)
            height = options[1];

        if(options.length > 2)
            encoding = options[2];

        // With no params the result is an empty string.
        for(int i = 0; i < params.length; i++)
        {
            temp += "<img src='";

            temp += "http://chart.apis.google.com/chart?chs=";
            temp += escapeAttribute(width) + "x" + escapeAttribute(height);
            temp += "&cht=qr";
            temp += "&chl=" + escapeAttribute(params[i] == null ? null : StringUtils.encodeFormValue(params[i]));
            temp += "&choe=" + escapeAttribute(encoding);

            temp += "'>";
        }
        return temp;
    }

    private static String escapeAttribute(String value)
    {
        // Null becomes the literal text "null".
        if (value == null)
            return String.valueOf(value);

        // Escapes HTML attribute characters, so a&b becomes a&amp;b.
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c); break;
            }
        }
        return builder.toString();
    }

}
