package LorbeVel;

/**
 * Callback interface for the EDI translation events that DelegatingHandler3 forwards.
 */
public interface EventListener2
{
    void onError(int errorCode, String description);

    void onTable(String tag, String controlNumber, String rawText);

    void onView(String tag, String controlNumber, String rawText);

    void onSequence(String tag, String controlNumber, String rawText);

    void onRoutine(String tag, String name, String codeValue, String rawText);

    void onTrigger(String tag, String messageName, String controlNumber, String rawText);

    void onIndex(String tag, String controlNumber, int count, String rawText);

    void onTableColumn(String tag, String controlNumber, int count, String rawText);

    void onRecord(int category, String message, int occurrence, String tag, String code, String severity, String detail, int position);

    void onStart();

    void onMessage(String transactionCode, String standardVersion);

    void onWarning(String text);
}
