package LorbeVel;

public interface ResponseEventHandler {
    void onFlagsChanged(int statusCode, boolean[] warnings);

    void onCodeReceived(int errorCode);

    void onRowEvent(String eventType, int rowOffset, int rowIndex, String requestId, boolean[] headers);

    void onNamesReceived(String[] names, boolean[] requirements);

    void onDataChunk(byte[] payload, String eventType, long position, int maxElements);
}
