package LorbeVel;

/**
 * Receives the progress, events and messages of a running parse.
 */
interface ReportListener2
{
    void onProgress(int value, String text);

    void onEvent(String first, String second, String third, String[] details);

    void onMessage(String message);
}
