package LorbeVel;

import java.util.Locale;

/**
 * Builds user messages: when the current language is Japanese the text is translated by the given
 * translator (asked for its MESSAGE texts), then the arguments are put in place of "{0}", "{1}"...
 */
final class MessageUtil
{
    /** The kind of text a translator is asked to translate: a user message. */
    static final String DOMAIN = "MESSAGE";

    /** The language translators translate into; other languages keep the text. */
    private static final String TRANSLATED_LANGUAGE = "ja";

    private MessageUtil()
    {
    }

    /**
     * A null translator leaves the text as it is.
     */
    static String format(StringTransformer translator, String text, Object... args)
    {
        if (translator != null && text != null && TRANSLATED_LANGUAGE.equals(Locale.getDefault().getLanguage()))
        {
            text = translator.transform(DOMAIN, text);
        }
        return StringUtils.format(text, true, args);
    }
}
