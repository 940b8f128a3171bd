package LorbeVel;

/**
 * Callback set for transfer events: errors, HTTP status, headers, records, data blocks and
 * logging.
 */
public interface ResultHandler2 extends BaseCallback {
    void onError(int code, String text);

    void onHttpStatus(String name, int code, String text);

    void onWarning(int code, String text);

    void onHeader(String name, String value);

    void onFlagsChanged(String name, boolean[] flags);

    void onRecord(String first, String second, String third, String fourth, String fifth, boolean flag);

    void onTransferEnd(String name, int code, String text);

    void onHeadersDone(int code, String first, String second);

    void onStateChanged(int state);

    void onBlock(int index, long position, int length, byte[] data);

    void onVerbosity(int level);

    void onLog(int level, String text);
}
