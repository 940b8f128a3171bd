package LorbeVel;

import java.util.Hashtable;

/**
 * Turns known English error texts into Japanese ones, for messages in MessageUtil.DOMAIN only.
 */
public class ErrorFactory2 implements StringTransformer {
	private Hashtable<String, String> translations = null;

	/**
	 * This shared instance is the translator handed to every static helper below.
	 */
	public static ErrorFactory2 instance = new ErrorFactory2();

	protected ErrorFactory2() {
		translations = new Hashtable<String, String>();
		translations.put("Invalid parameter. Use the syntax paramname=value.",
				"無効なパラメーターです。構文paramname=valueを使用してください。");
		translations.put(
				"An error occurred while reading the metadata. There is a mismatch in the number of ReferentialConstraint properties for the table.",
				"メタデータの読み取り中にエラーが発生しました。テーブルのReferentialConstraintプロパティの数に不一致があります。");
		translations.put("Unable to find the table {0}.", "テーブル{0}が見つかりません。");
		translations.put("The Complex Type is invalid.", "複合型は無効です。");
		// The key and the translated text cite different type-list links, so the Japanese message
		// does not carry the same link as the English one.
		translations.put(
				"The type {0} is not a recognized type. Available types are listed on http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
				"型{0}は、認められた型ではありません。使用できる型は、http://msdn.microsoft.com/en-us/library/gg309461.aspxにリストされています。");
		translations.put(
				"Unable to determine the name of the temporary table used to perform the bulk operation.",
				"一括操作の実行に使用する一時テーブルの名前を特定できません。");
		translations.put("Unable to find a table that matches {0}.", "{0}と一致するテーブルが見つかりません。");
		translations.put(
				"The Id specified in the NavigateFromUrl was invalid. This value must match the Id of an entity in the OData source.",
				"NavigateFromUrlに指定されたIDは無効でした。この値は、ODataソースにあるエンティティのIDと一致している必要があります。");
		translations.put(
				"Unable to find a relationship between the {0} table and the supplied data URL. Select data from a related table or remove the data URL from the connection.",
				"{0}テーブルと提供されたデータURLとの関係が見つかりません。関連するテーブルからデータを選択するか、接続からデータURLを削除してください。");
		translations.put(
				"{0} cannot be joined to {1}. There is no navigation property in the OData structure that navigates from {0} to {1}.",
				"{0}を{1}に結合できません。{0}から{1}に移動するOData構造体にNavigationプロパティがありません。");
		translations.put(
				"Unable to perform the requested join. There are too many child tables of {0} with a one-to-many relationship.",
				"要求された結合を実行できません。1対多の関係を持つ{0}の子テーブルが多すぎます。");
		translations.put("The function {0} has too many inputs. Input a maximum of {1} inputs.",
				"関数{0}の入力が多すぎます。入力は最大{1}個です。");
		translations.put("The function {0} is not a recognized OData function.",
				"関数{0}は、認められたOData関数ではありません。");
		translations.put(
				"The format of the name '{0}' is incorrect. Column references in join queries should be of the form [Schema].(Table|Alias).ColumnName.",
				"名前'{0}'の形式が正しくありません。Joinクエリーの列参照は、[Schema].(Table|Alias).ColumnNameの形式でなければなりません。");
		translations.put("Unrecognized response from the server.", "サーバーから認識できない応答がありました。");
		translations.put("The server did not return any tables.", "サーバーはテーブルを返しませんでした。");
		translations.put("The OAuthRequestTokenURL must be specified when using OAuth version 1.0.",
				"OAuthバージョン1.0を使用する場合は、OAuthRequestTokenURLを指定する必要があります。");
		translations.put("The OAuthAccessTokenURL must be specified.",
				"OAuthAccessTokenURLを指定する必要があります。");
		translations.put("The OAuthClientId and OAuthClientSecret values must be specified.",
				"OAuthClientIdとOAuthClientSecretの値を指定する必要があります。");
	}

	@Override
	public String transform(String domain, String str) {
		String result = str;
		// Throws NullPointerException when domain is null. Any other domain returns str unchanged.
		if (domain.equals(MessageUtil.DOMAIN)) {
			String dictVal = translations.get(str);
			// Texts without a translation, including null str, are returned as they are.
			if (!StringUtils.isNullOrEmpty(dictVal)) {
				result = dictVal;
			}
		}
		return result;
	}

	public static String format(String text, Object... args) {
		// Translation happens inside MessageUtil.format, so the lookup key is the unformatted text
		// with its {0} placeholders, not the filled-in message.
		return MessageUtil.format(instance, text, args);
	}

	public static HttpErrorException toError(ErrorBuilder error) {
		return (ExceptionWrapper.wrap(error));
	}

	// The driver exceptions of this factory are those of ExceptionWrapper.

	public static HttpErrorException create(ErrorBuilder error) {
		return ExceptionWrapper.create(error);
	}

	public static HttpErrorException createException(ErrorBuilder error) {
		return ExceptionWrapper.create(error);
	}

	public static HttpErrorException toException(ErrorBuilder error) {
		return ExceptionWrapper.toException(error);
	}

	public static HttpErrorException fromBuilder(ErrorBuilder error) {
		return ExceptionWrapper.fromError(error);
	}

	public static HttpErrorException wrap(ErrorBuilder error) {
		return ExceptionWrapper.wrap(error);
	}

	public static HttpErrorException wrap(Throwable fault) {
		return ExceptionWrapper.wrap(fault);
	}

	public static HttpErrorException fromThrowable(Throwable fault) {
		return ExceptionWrapper.wrap(fault);
	}

	public static HttpErrorException wrap(Throwable fault, ErrorBuilder error) {
		return ExceptionWrapper.wrap(fault, error);
	}

	public static HttpErrorException wrap(Throwable fault, ErrorCategory category) {
		return ExceptionWrapper.wrap(fault, category);
	}

	public static HttpErrorException wrapWith(Throwable fault, ErrorBuilder error) {
		return ExceptionWrapper.wrapWith(fault, error);
	}

	public static HttpErrorException createWithCause(Throwable fault, ErrorBuilder error) {
		return ExceptionWrapper.wrapWithCause(fault, error);
	}

	public static String getErrorCode(Throwable fault) {
		return ExceptionWrapper.getErrorCode(fault);
	}

	public static HttpErrorException createHttpException(ErrorBuilder error) {
		return ExceptionWrapper.create(error);
	}

	public static HttpErrorException withCause(ErrorBuilder error, Throwable fault) {
		return ExceptionWrapper.wrapWithCause(error, fault);
	}

	public static HttpErrorException createException(ErrorBuilder error, Throwable cause) {
		return withCause(error, cause);
	}

	/**
	 * Marks an HTTP error as retryable under a matched error retry rule; the rule's wait time
	 * (milliseconds, -1 for the connection's default) becomes the error's retry delay.
	 */
	public static void applyRetryRule(HttpException error, RetryRule rule) {
		error.setRetryable(true);
		setRetryDelay(error, rule.getWaitTime());
	}

	/** The retry delay (milliseconds) an HTTP error names; -1 for any other error. */
	public static int getRetryDelay(ODataException error) {
		return error instanceof HttpException ? ((HttpException) error).getRetryDelay() : -1;
	}

	/** The HTTP error marked retryable in the cause chain of error, or null (RetryingRequest, RetryingInvoker). */
	public static ODataException toRetryableError(Exception error) {
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof HttpException && ((HttpException) t).isRetryable())
				return (HttpException) t;
		}
		return null;
	}

	/** The driver error in the cause chain of error when it is not to be retried, else null. */
	public static ODataException toFatalError(Exception error) {
		if (toRetryableError(error) != null)
			return null;
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof ODataException)
				return (ODataException) t;
		}
		return null;
	}

	/** The error reported once the retries ran out: no longer retryable, so outer layers do not retry it again. */
	public static ODataException toFinalError(ODataException error) {
		if (error instanceof HttpException)
			((HttpException) error).setRetryable(false);
		return error;
	}

	/** Sets the retry delay (milliseconds) of an HTTP error; other errors carry none. */
	public static void setRetryDelay(ODataException error, int millis) {
		if (error instanceof HttpException)
			ExceptionWrapper.setRetryDelay((HttpException) error, millis);
	}

	/**
	 * What one error of an HTTP failure maps to on the JDBC side: the number of its category is the
	 * kind of SQLException, the category gives the SQL state and the failure's code is the vendor code.
	 * Null for an error of no known category.
	 */
	public static MappedError mapError(ErrorBuilder error, HttpException cause) {
		ErrorCategory category = error.getCategory();
		if (category == null)
			return null;
		return new MappedError(category.getCode(), error.getMessage(), category.getSqlState(), cause.getCode());
	}

	public static HttpErrorException wrapError(ErrorBuilder error, Throwable fault) {
		return ExceptionWrapper.wrapWithCause(error, fault);
	}

	public static HttpErrorException wrapWithDetails(ErrorBuilder error, Throwable fault) {
		return ExceptionWrapper.wrapWithCause(error, fault);
	}

	public static HttpErrorException toExceptionWithCause(Throwable fault, ErrorBuilder error) {
		return ExceptionWrapper.wrapWithCause(fault, error);
	}

	public static String getStatusCode(Throwable fault) {
		return ExceptionWrapper.getStatusCode(fault);
	}

	public static ErrorBuilder.Builder messageBuilder(String text, Object... args) {
		return (new ErrorBuilder.Builder().message(instance, text, args));
	}

	public static HttpErrorException dataSourceError(String message, Object... args) {
		return ExceptionWrapper.wrap(new ErrorBuilder.Builder().message(instance, message, args)
				.withFlags(0).withCategory(ErrorCode.DATA_SOURCE).build());
	}

	public static HttpErrorException dataSourceErrorAt(String message, Object... args) {
		return ExceptionWrapper.wrap(new ErrorBuilder.Builder().message(instance, message, args)
				.withFlags(327683)
				.withCategory(ErrorCode.DATA_SOURCE).build());
	}

	public static HttpErrorException sqlError(String message, Object... args) {
		return ExceptionWrapper.wrap(new ErrorBuilder.Builder().message(instance, message, args)
				.withFlags(393220)
				.withCategory(ErrorCode.SQL).build());
	}

	public static HttpErrorException sqlErrorWithCode(String code, String message, Object... args) {
		return ExceptionWrapper.wrap(new ErrorBuilder.Builder().message(instance, message, args)
				.withFlags(393220)
				.withCategory(ErrorCode.SQL).withProperty("exception.code", code).build());
	}

	/** A setting or input whose value is out of range. */
	public static HttpErrorException invalidValue(String message, Object... args) {
		return dataSourceError(message, args);
	}

	/** A query the data source cannot run as written. */
	public static HttpErrorException notSupported(String message, Object... args) {
		return sqlError(message, args);
	}

	public static ErrorBuilder.Builder sqlMessageBuilder(String text, Object... args) {
		return messageBuilder(text, args)
				.withFlags(393218)
				.withCategory(ErrorCode.SQL);
	}

	/** Whether the error is an SQL error: a statement the driver does not process. */
	public static boolean isUnsupportedStatement(Exception error) {
		return error instanceof HttpException && ((HttpException) error).getCategory() == ErrorCode.SQL;
	}
}
