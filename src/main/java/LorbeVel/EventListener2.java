package LorbeVel;

/**
 * Callback interface for the EDI translation events that DelegatingHandler3 forwards.
 */
public interface EventListener2
{
    void onError(int errorCode, String description);

    void onInterchangeEnd(String tag, String controlNumber, String rawText);

    void onGroupStart(String tag, String controlNumber, String rawText);

    void onInterchangeStart(String tag, String controlNumber, String rawText);

    void onSegment(String tag, String name, String codeValue, String rawText);

    void onTransactionStart(String tag, String messageName, String controlNumber, String rawText);

    void onTransactionEnd(String tag, String controlNumber, int count, String rawText);

    void onGroupEnd(String tag, String controlNumber, int count, String rawText);

    void onValidationWarning(int category, String message, int occurrence, String tag, String code, String severity, String detail, int position);

    void onLoopEnd();

    void onSchemaNotFound(String transactionCode, String standardVersion);

    void onLoopStart(String text);
}
