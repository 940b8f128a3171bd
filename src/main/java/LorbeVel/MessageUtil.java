package LorbeVel;

import java.util.Locale;

/**
 * Builds user messages: the text is translated for the current language by the given translator,
 * then the arguments are put in place of "{0}", "{1}"...
 */
final class MessageUtil
{
    /** The language translators translate into (Japanese); other languages keep the text. */
    static final String DOMAIN = "ja";

    private MessageUtil()
    {
    }

    /**
     * A null translator leaves the text as it is.
     */
    static String format(StringTransformer translator, String text, Object... args)
    {
        if (translator != null && text != null)
        {
            text = translator.transform(Locale.getDefault().getLanguage(), text);
        }
        return StringUtils.format(text, true, args);
    }
}
