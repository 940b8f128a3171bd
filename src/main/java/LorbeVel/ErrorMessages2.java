package LorbeVel;

import java.util.Hashtable;

/**
 * Translates English messages to the target language by exact-text lookup. Unknown messages pass
 * through unchanged.
 */
public class ErrorMessages2 implements StringTransformer
{
    public static ErrorMessages2 instance = new ErrorMessages2();
    /**
     * Built once at class load from ColumnTypes.fieldTypeNames, joined with commas.
     */
    public final static String INVALID_COLUMN_TYPE = StringUtils.format("Invalid value specified for the column type. Must use one of the following values: '{0}'.", StringUtils.join(",", SharePointConfig.fieldTypeNames));
    private Hashtable<String, String> messages = null;

    protected ErrorMessages2()
    {
        this.messages = new Hashtable<String, String>();
        // Keys must match the English text character for character, including placeholders and
        // spacing, or the lookup misses. Some values repeat the English text, so those messages
        // stay English.
        this.messages.put("The field URL is required to have a value in order to execute {1}", "URL が null または空です。");
        this.messages.put("The new attachment URL could not be retrieved: {0}", "新しい添付ファイルのURLが取得できませんでした: {0}");
        this.messages.put("The local filename cannot be empty.", "指定されたローカルファイル名が無効です。");
        this.messages.put("Your parameter names and values must contain the same number of entries.", "パラメータ名のエントリ数はパラメータ値のエントリ数と同じでなければなりません。");
        this.messages.put("This operation is not supported in the GAE platform.", "この操作はGAEプラットフォームでサポートされていません。");
        this.messages.put("Invalid URL: {0}", "無効なURL: {0}");
        this.messages.put("The remote file must be specified.", "リモートファイルを指定する必要があります!");
        this.messages.put("The user, password, or site URL cannot be empty.", "ユーザー、パスワード、またはWebサイトのURLを空にすることはできません。");
        this.messages.put("The site URL cannot be empty.", "WebサイトのURLを空にすることはできません。");
        this.messages.put("Each MetadataName must have a corresponding MetadataValue.", "各MetadataNameに対応するMetadataValueを指定する必要があります。");
        this.messages.put("To perform Single Sign On, you must use the NTLM or NEGOTIATE Auth Scheme.", "NTLMとNEGOTIATE認証方式でシングルなサインオンのみを使用することができます。");
        this.messages.put("You must either set a password, provide an auth cookie, or enable SSO to connect to SharePoint.", "SharePointに接続するには、パスワードの設定、認証クッキーの設定、SSOの有効化のいずれかを行う必要があります。");
        this.messages.put("You must either set an auth cookie or specify a username and password to connect to SharePoint Online.",
            "SharePointオンラインに接続するには、認証クッキーを設定するか、またはユーザー名とパスワードを指定する必要があります。");
        this.messages.put("You must specify the Location connection string property or specify the Schema Directory where the schema file will be written.",
            "Location接続文字列プロパティを指定するか、またはスキーマファイルが書き込まれるSchemaDirectoryを指定する必要があります。");
        this.messages.put("The list must be specified.", "リストを指定する必要があります。");
        this.messages.put("Specify the {0} to delete data from {1}.", "{1}からデータを削除するためには、{0}を指定します。");
        this.messages.put("The list in which the item is to be inserted must be specified.", "項目が挿入されるリストを指定する必要があります。");
        this.messages.put("Specify the {0} column  to update data in the {1} table.", "{1}テーブルにデータを更新するためには、{0}列を指定します。");
        this.messages.put("Invalid Id.", "無効なID。");
        this.messages.put("A taxonomy field with the name {0} could not be located.", "{0}という分類法フィールドが見つかりませんでした。");
        this.messages.put("Unsupported operator in filter criteria: [{0}]", "フィルタ基準にサポートされていない演算子があります: [{0}]");
        this.messages.put("There may be additional results to return that were missed by the query. Specify a higher page size to get all results.",
            "クエリによって返さない結果があるかもしれません。すべての結果を取得するためには、より大きなページサイズを指定してください。");
        this.messages.put("The request to SharePoint Online could not be authenticated. {0}", "The request to SharePoint Online could not be authenticated. {0}");
        this.messages.put("The authentication cookie could not be retrieved from SharePoint Online.", "The authentication cookie could not be retrieved from SharePoint Online. {0}");
        this.messages.put("The table name is required", "The table name is required");
        this.messages.put("The File connection property is required", "The File connection property is required");
        this.messages.put("The connection Id does not exist.", "The connection Id does not exist.");
        this.messages.put("Connection set property error, Property: {0} , Value: {1}", "Connection set property error, Property: {0} , Value: {1}");
        this.messages.put("Connection set property failed.", "Connection set property failed.");
        this.messages.put("The XML could not be parsed: {0}", "The XML could not be parsed: {0}");
        this.messages.put("Retrieving SharePoint host name failed.", "Retrieving SharePoint host name is failed.");
        this.messages.put("Retrieving SharePoint realm failed.", "Retrieving SharePoint realm is failed.");
        this.messages.put("The {0} column is not found.", "The {0} column is not found.");
        this.messages.put("The {0} query is invalid. Error: {1}", "The {0} query is invalid. Error: {1}");
        this.messages.put("The value in set clause could not be evaluated.", "The value in set clause could not be evaluated.");
        this.messages.put("The column in set clause MUST be the general column.", "The column in set clause MUST be the general column.");
        this.messages.put("The statement is not an UPDATE statement.", "The statement is not the update statement.");
        this.messages.put("The '{0}' table is not supported in REST API.", "The '{0}' table is not supported in REST API.");
        this.messages.put("The batch operation is not supported for the '{0}' table.", "The batch operation does not support for the '{0}' table.");
        this.messages.put("Both a List and an ItemId must be specified to return Attachments.", "添付ファイルを返すには、ListとItemIdの両方を指定する必要があります。");
        this.messages.put("Both a List and an ColumnName must be specified to return GetValidTerms.", "Both a List and an ItemId must be specified to return GetValidTerms.");
        this.messages.put("The List must be specified to return Views.", "クエリで要求するビューの基になるリストを指定してください。");
    }

    @Override
    public String transform(String originalString, String futureString)
    {
        String newstring = futureString;

        if (originalString.equals(MessageUtil.DOMAIN))
        {
            String translation = this.messages.get(futureString);
            if (!StringUtils.isNullOrEmpty(translation))
            {
                newstring = translation;
            }
        }

        return newstring;
    }

    /**
     * Localizes through the shared instance and fills in the {n} placeholders with the arguments.
     */
    public static String format(String message, String...messageArguments)
    {
        return MessageUtil.format(instance, message, messageArguments);
    }

    public static DataSourceException.Builder newErrorBuilder(String message, String...messageArguments)
    {
        return new DataSourceException.Builder().message(ErrorMessages2.format(message, messageArguments));
    }

    public static ODataException createException(String message, String...messageArguments)
    {
        return ErrorFactory2.create(ErrorMessages2.newErrorBuilder(message, messageArguments).build());
    }

    /**
     * Tags the error with the data-source category and the fixed code 327683.
     */
    public static ODataException createDataSourceException(String message, String...messageArgs)
    {
        return ErrorFactory2.create(ErrorMessages2.newErrorBuilder(
            message, messageArgs).category(ErrorCategory.DATA_SOURCE).code(327683).build());
    }

    /**
     * Same as above, but with the SQL category and code 393219.
     */
    public static ODataException createSqlException(String message, String...messageArgs)
    {
        return ErrorFactory2.create(ErrorMessages2.newErrorBuilder(
            message, messageArgs).category(ErrorCategory.SQL).code(393219).build());
    }

    public static ODataException createExceptionWithCode(int code, ErrorCategory category, String message, String...messageArgs)
    {
        return ErrorFactory2.create(ErrorMessages2.newErrorBuilder(
            message, messageArgs).category(category).code(code).build());
    }
}
