package LorbeVel;

import java.util.Hashtable;

/**
 * Translates English message text into Japanese when the category is DynamoDB; the English string
 * itself is the lookup key, so any wording change at a call site must be mirrored here or the
 * message silently stays in English.
 */
public class DynamoMessages implements StringTransformer {

    /**
     * Shared instance passed to the exception builders below as the string transformer.
     */
    public static DynamoMessages INSTANCE = new DynamoMessages();

    private Hashtable<String, String> messages;

    protected DynamoMessages() {
        // Hashtable rejects null keys and values, so every entry must have non-null text on both
        // sides.
        messages = new Hashtable<String, String>();
        // Map English messages to Japanese
        messages.put("SELECT statement was not specified.", "SELECTステートメントが指定されていません。");
        messages.put("No items found.", "項目が見つかりませんでした。");
        messages.put("You must input an equal number of AttributeDefinitions_AttributeName and AttributeDefinitions_AttributeType.", "attributedefinitions_attributenameとattributedefinitions_attributetypeの同数を入力する必要があります。");
        messages.put("An equal number of inputs for each of the GlobalSecondaryIndexes must be specified.", "各GlobalSecondaryIndexesに対して同数の入力を指定する必要があります。");
        messages.put("At least one primary key must be specified and no more than two can be specified. If more keys are needed, insert them as GlobalSecondaryIndexes or LocalSecondaryIndexes.", "1個以上のプライマリキーを指定する必要がありますが、2個以上のプライマリキーを指定できません。2個以上のキーが必要な場合は、GlobalSecondaryIndexesまたはLocalSecondaryIndexesとしてご入力ください。");
        messages.put("An equal number of primary attribute names and key types must be specified.", "プライマリ属性名とキー型の同数を指定する必要があります。");
        messages.put("An equal number of inputs for each of the LocalSecondaryIndexes must be specified.", "各LocalSecondaryIndexesに対して同数の入力を指定する必要があります。");
        messages.put("The input value type of {0} is invalid. Only the value types of B, BS, S, SS, N, and NS are available.", "入力した{0}の値型は無効です。B、BS、S、SS、N、NSの値型だけが利用可能です。");
        messages.put("At least one attribute must be specified. A value and value type must be specified for each input attribute.", "1つ以上の属性を指定する必要があります。入力した各属性に対する値と値型を指定する必要があります。");
        messages.put("A value and value type must be specified for each input ExclusiveStartKey.", "入力した各exclusivestartkeyに対する値と値型を指定する必要があります。");
        messages.put("Both ReadCapacityUnits and WriteCapacityUnits must be specified in order to update Provisioned Throughput for the table.", "テーブル用のProvisioned Throughputを更新するには、ReadCapacityUnitsとWriteCapacityUnitsの両方を指定する必要があります。");
        messages.put("This operation is not supported for the GAE platform.", "この動作はGAEプラットフォームでサポートされていません。");
        messages.put("Invalid sort option", "無効なソートオプション。");
        messages.put("Sort option cannot be inverted", "ソートオプションを反転できません。");
        messages.put("The number of input parameter names (param_name) must match the number of parameter values (param_value)", "パラメーター名（param_name）のエントリ数はパラメーター値（param_value）のエントリ数と同じでなければなりません。");
        messages.put("Unable to determine the name of the temporary table used to perform the batch operation.", "バッチ操作の実行に使用する一時テーブルの名前を特定できません。");
        messages.put("An Access Key must be specified.", "アクセスキーを指定する必要があります。");
        messages.put("A Secret Key must be specified.", "シークレットキーを指定する必要があります。");
        messages.put("Invalid JSON input for the column {0}. Input the array in JSON format with no child elements.", "列{0}のJSON入力が無効です。子要素を持たないJSON形式の配列を入力してください。");
        messages.put("Multiple values returned for a single-value column.", "単一値の列に対して複数の値が返されました。");
        messages.put("OR is not available: DynamoDB supports combining conditions with only the AND operator.", "OR演算子は使用できません。DynamoDBは、AND演算子を使用した条件の組み合わせだけをサポートします。");
        messages.put("An array column must be filtered by the CONTAINS or BETWEEN keyword.", "配列列は、CONTAINSまたはBETWEENキーワードによってフィルター処理する必要があります。");
        messages.put("No tables found. Please check your connection settings.", "テーブルがありません。接続設定を確認してください。");
        messages.put("The conditions for an update must use the = or IS operator. More advanced conditions are not supported by DynamoDB.",
                "更新の条件には、=またはIS演算子を使用する必要があります。DynamoDBは、これより高度な条件をサポートしていません。");
        // Maps to the same English text, so this message reads the same whatever the category.
        messages.put("Unknown region [{0}], please select one of the following: [{1}].",
                "Unknown region [{0}], please select one of the following: [{1}].");
    }

    @Override
    public String transform(String isoName, String english) {
        String translation;
        // Calls equals on isoName, so a null isoName throws instead of falling back to English.
        if (isoName.equals(ErrorCategory.DYNAMODB)) {
            translation = messages.get(english);
            // A missing or empty translation falls back to the original English text, so unmapped
            // messages still reach the caller.
            return StringUtils.isEmpty(translation) ? english : translation;
        }
        return english;
    }

    /**
     * Builds the exception with this class as transformer, so the message key and its {0}/{1}
     * params are resolved through the table above.
     */
    public static ODataException createException(String message, Object... params) {
        return ErrorFactory2.wrap(new DataSourceException.Builder().withMessage(INSTANCE, message, params).build());
    }

    public static ODataException createExceptionWithFlag(String message, Object... params) {
        // Same as createException but also sets error code 327683 on the exception.
        return ErrorFactory2.wrap(new DataSourceException.Builder().withMessage(INSTANCE, message, params).withCode(327683).build());
    }
}
