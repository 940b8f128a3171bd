package LorbeVel;

import java.util.Hashtable;

/**
 * Translates message text for the Japanese locale only; the English text itself is the lookup key,
 * so callers pass the exact English sentence and get it back unchanged when no entry matches.
 */
public class ErrorFactory3 extends Errors implements StringTransformer
{
    /**
     * Keyed by the exact English message, including spacing and punctuation; a key that differs by
     * one character falls through to the untranslated text.
     */
    private Hashtable<String, String> messages = null;

    protected ErrorFactory3()
    {
        // Hashtable rejects null keys and values, so every entry here must have both sides
        // non-null.
        messages = new Hashtable<>();
        // Entries whose value equals the key keep the English text under the Japanese locale; they
        // still make the lookup succeed rather than fall through.
        messages.put("The parameter is not a valid value.",
                     "The parameter is not a valid value.");
        messages.put("Convert String to Date fail.",
                     "Convert String to Date fail.");
        // The double space after {0} is part of the key, and callers must pass it exactly for the
        // lookup to match.
        messages.put("{0}  For xpath = {1}.", "{0}  For xpath = {1}.");
        messages.put("Invalid path :{0}, {1}.", "Invalid path :{0}, {1}.");
        messages.put("Invalid expression syntax {0}.",
                     "Invalid expression syntax {0}.");
        messages.put("The value {0} is not a numeric.",
                     "The value {0} is not a numeric.");
        messages.put("The parameters can't be null.",
                     "The parameters can't be null.");
        // The value differs from the key ("to" becomes "-"), so this entry changes the text even
        // though it stays in English.
        messages.put("You must set {0} to {1} parameters.",
                     "You must set {0} - {1} parameters.");
        messages.put("It doesn't support to convert the '{0}' to '{1}'.",
                     "It doesn't support to convert the '{0}' to '{1}'.");
        messages.put("You must set one parameter.",
                     "1つのパラメータを設定する必要があります。");
        messages.put("Two parameters are required.",
                     "2つのパラメータを設定する必要があります。");
        messages.put("You must set three parameters.",
                     "3つのパラメータを設定する必要があります。");
        messages.put("You must set four parameters.",
                     "4つのパラメータを設定する必要があります。");
        messages.put("You must set five parameters.",
                     "5つのパラメータを設定する必要があります。");
        messages.put("You must set seven parameters.",
                     "7つのパラメータを設定する必要があります。");
        messages.put("Eight parameters are required.",
                     "8つのパラメータを設定する必要があります。");
        messages.put("At least one parameter is required.",
                     "少なくとも1つのパラメータを設定する必要があります。");
        messages.put("You must set at least two parameters.",
                     "少なくとも2つのパラメータを設定する必要があります。");
        // The key says "must set two" while the value states a maximum of two; the lookup goes
        // only by the key text.
        messages.put("You must set two parameters.",
                     "最大で2つのパラメータを設定することができます。");
        messages.put("You can set at most three parameters.",
                     "最大で3つのパラメータを設定することができます。");
        messages.put("You must provide a number to convert.",
                     "変換する数値を設定する必要があります。");
        messages.put("You must specify a positive number for the length.",
                     "長さの値に正数を設定する必要があります。");
        messages.put("You must provide a positive number for the decimal parameter.",
                     "小数のパラメータの値に正数を設定する必要があります。");
        messages.put("You must specify an integer for the start position.",
                     "開始位置の値に整数を指定する必要があります。");
        messages.put("You must specify an integer for the length.",
                     "長さの値に整数を指定する必要があります。");
        messages.put("You must provide a positive number for the repeat count.",
                     "繰り返して集計するために正数を設定する必要があります。");
        messages.put("The count value requires a positive number.",
                     "集計する値に正数を設定する必要があります。");
        messages.put("You must provide a positive number for the characters to count.",
                     "集計する文字の値に正数を設定する必要があります。");
        messages.put("Year is not a valid value.", "年の値が無効です。");
        messages.put("Month is not a valid value.", "月の値が無効です。");
        messages.put("Day is not a valid value.", "日付の値が無効です。");
        messages.put("The date part cannot be null.",
                     "datepartの値をnullにすることはできません。");
        messages.put("Invalid date-time string.", "値は有効な日時文字列ではありません！");
        messages.put("TZoffset is not yet supported.",
                     "TZoffsetはまだサポートされていません。");
        messages.put("No parameters are accepted.", "引数はありません。");
        messages.put("Invalid date-part string.",
                     "datepartの文字列が無効です！");
        messages.put("The datefirst parameter must be an integer from 1 to 7.",
                     "datefirstパラメータの値は、1～7間の整数値である必要があります。");
        messages.put("Hour is not a valid value.", "時間の値が無効です。");
        messages.put("Seconds is not a valid value.", "秒の値が無効です。");
        messages.put("Minutes is not a valid value.", "分の値が無効です。");
        messages.put("Fraction is not valid.", "小数部分の値が無効です。");
        messages.put("Precision parameter is not valid.",
                     "有効桁数の値が無効です。");
        messages.put("Milliseconds are not a valid value.",
                     "ミリ秒の値が無効です！");
        messages.put("The value for start_date is not a valid date.",
                     "start_dateは有効な日付ではありません。");
        messages.put("The value for month_to_add must be an integer.",
                     "month_to_addは整数値である必要があります。");
        messages.put("Value of hour does not fall into the valid range.",
                     "Value of hour does not fall into the valid range.");
        messages.put("Value of minute does not fall into the valid range.",
                     "Value of minute does not fall into the valid range.");
        messages.put("Value of seconds does not fall into the valid range.",
                     "Value of seconds does not fall into the valid range.");
        messages.put("Value of precision does not fall into the valid range.",
                     "Value of precision does not fall into the valid range.");
        messages.put("The value is not a valid datetime. Provided [{0}].",
                     "値は有効な日時文字列ではありません。[{0}]が提供されています。");
        messages.put("Year is not yet supported.",
                     "年はまだサポートされていません。");
        messages.put("Quarter is not yet supported.",
                     "四半期はまだサポートされていません。");
        messages.put("Month is not yet supported.",
                     "月はまだサポートされていません。");
        messages.put("Dayofyear is not yet supported.",
                     "年間積算日はまだサポートされていません。");
        messages.put("Week is not yet supported.",
                     "週はまだサポートされていません。");
        messages.put("Weekday is not yet supported.",
                     "曜日はまだサポートされていません。");
        messages.put("Microsecond is not yet supported.",
                     "マイクロ秒はまだサポートされていません。");
        messages.put("Nanosecond is not yet supported.",
                     "ナノ秒はまだサポートされていません。");
        // The key ends with a comma, and callers must use that exact form for this entry to match.
        messages.put("Invalid date part string [{0}],",
                     "datepartの文字列が無効です。[{0}]。");
        messages.put("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted.",
                     "The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted.");
        messages.put("Wrong interval specified.", "Wrong interval specified.");
        messages.put("Invalid dataTypes for Function NEGATE.",
                     "Invalid dataTypes for Function NEGATE.");
        messages.put("The format '{0}' in DATE_FORMAT function is not yet supported.",
                     "The format '{0}' in DATE_FORMAT function is not yet supported.");
        messages.put("The parameter is not a numeric.",
                     "The parameter is not a numeric.");
        messages.put("The URI is invalid '{0}'.", "The URI is invalid '{0}'.");
        messages.put("The value '{0}' can't be cast to LONG.",
                     "The value '{0}' can't be cast to LONG.");
        messages.put("The value '{0}' can't be cast to INTEGER.",
                     "The value '{0}' can't be cast to INTEGER.");
        messages.put("The value '{0}' can't be cast to SHORT",
                     "The value '{0}' can't be cast to SHORT");
        messages.put("Wrong list of parameters in the aggregate function {0}",
                     "Wrong list of parameters in the aggregate function {0}");
        // The key and value spell the function name differently; only the key text is matched.
        messages.put("The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.",
                     "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TODAYS function is not reliable.");
        messages.put("The parameter is not valid for function ROW_NUMBER.",
                     "The parameter is not valid for function ROW_NUMBER.");
        messages.put("The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.",
                     "The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.");
        messages.put("The parameter '{0}' is not supported!",
                     "The parameter '{0}' is not supported!");
        messages.put("The count ({0}) is greater than the max column size ({1}).",
                     "The count ({0}) is greater than the max column size ({1}).");
        messages.put("Position is out of range for the expression.",
                     "Position is out of range for the expression.");
        messages.put("Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.",
                     "Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.");
    }

    /**
     * Created eagerly when the class loads, and shared by every static helper below; the
     * constructor is protected, so other code reuses this instance.
     */
    public static ErrorFactory3 instance = new ErrorFactory3();

    /**
     * Transforms a string to the requested Locale.
     *
     * @param requestedLocale The requested Locale which this method will
     *                        transform to.
     * @param s               Text to translate.
     * @return the translated message if one was found, otherwise the
     *         untranslated message.
     */
    @Override
    public String transform(String requestedLocale, String s)
    {
        // Any locale other than Japanese returns the input text unchanged.
        String result = s;

        // only translate if JA is requested Locale
        if (requestedLocale.equals(MessageUtil.DOMAIN))
        {
            // Hashtable.get throws NullPointerException for a null key, so s must not be null when
            // Japanese is requested.
            String message =
                    messages.get(s);
            // An empty mapped value also falls back to the original text, so an empty translation
            // cannot blank out a message.
            if (!StringUtils.isNullOrEmpty(message))
            {
                result = message;
            }
        }
        return result;
    }

    /**
     * Returns message after translating for the current Locale.
     * @param key Message text to translate.
     * @param args Formatting arguments for {0}, {1}, etc.
     */
    public static String format(String key, Object... args)
    {
        // Placeholders such as {0} are filled in by MessageUtil.format after the key has gone
        // through this translator.
        return MessageUtil.format(instance, key, args);
    }

    /**
     * Creates an exception with a message translated for the current Locale.
     * @param key Message text to translate.
     * @param args Formatting arguments for {0}, {1}, etc.
     * @return The created exception.
     */
    public static ODataException createError(String module, String key,
                                             Object... args)
    {
        return new ODataException(module, MessageUtil.format(instance, key, args));
    }

    /**
     * Creates a builder for {@link DataSourceException} instances
     * with key and arguments.
     *
     * @param key  the key
     * @param args the arguments
     * @return the builder
     */
    public static DataSourceException.Builder
    builder(String key, Object... args)
    {
        // The builder gets this translator, so the key is localized when the exception is built,
        // not at this call.
        return new DataSourceException.Builder().localized(instance,
                                                           key, args);
    }

    /**
     * Uses code 0 for errors that carry no specific code.
     */
    public static ODataException error(String key, Object... args)
    {
        return errorWithCode(0, key, args);
    }

    public static ODataException errorWithCode(int code, String key,
                                               Object... args)
    {
        // Errors built here always use the SQL category; the builder result is passed through
        // ErrorFactory2.wrap before being returned.
        return ErrorFactory2.wrap(builder(key, args).category(ErrorCategory.SQL)
                                      .code(code)
                                      .build());
    }

    /**
     * Creates an error whose message is the text with {0}, {1}... filled from args (none when
     * args is null).
     */
    public static HttpErrorException create(String message, Object... args)
    {
        return ExceptionWrapper.create(new ErrorBuilder.Builder()
                .withMessage(message, args == null ? new Object[0] : args).build());
    }

    public static HttpErrorException createFormatted(String message, Object... args)
    {
        return create(message, args);
    }

    /** Errors.newError typed as thrown by the storage methods (which declare ODataException). */
    public static HttpErrorException newError(String message, Object... parameters)
    {
        return ExceptionWrapper.create(new ErrorBuilder.Builder().withMessage(message, parameters).build());
    }

    /** Errors.newRuntimeError typed as thrown by the storage methods (which declare ODataException). */
    public static HttpErrorException newRuntimeError(String message, Object... parameters)
    {
        return ExceptionWrapper.create(buildMessage(message, parameters));
    }

    /** Errors.newMissingOAuthTokenError (built by ExceptionWrapper) typed as the storage methods throw it. */
    public static HttpErrorException newMissingOAuthTokenError()
    {
        return Errors.newMissingOAuthTokenError();
    }

    /** A required connection setting is missing or invalid. */
    public static HttpErrorException configError(String message)
    {
        return ExceptionWrapper.create(new ErrorBuilder.Builder().withMessage(message)
                .withCategory(ErrorCode.STORAGE).build());
    }

    public static HttpErrorException newUnsupportedError(String message)
    {
        return create(message);
    }

    public static HttpErrorException newUnavailableError(String message)
    {
        return create(message);
    }

    public static HttpErrorException newInternalError(String message)
    {
        return create(message);
    }

    /** Authentication cannot go on (no usable token or credentials). */
    public static HttpErrorException newAuthenticationError(String message)
    {
        return ExceptionWrapper.create(new ErrorBuilder.Builder().withMessage(message)
                .withCategory(ErrorCode.OAUTH).build());
    }

    /** The named item of the given kind (list, bucket, container...) does not exist. */
    public static HttpErrorException notFound(String kind, String name, Exception ex)
    {
        return newSpecifiedNotFoundError(kind, name, ex);
    }
}
