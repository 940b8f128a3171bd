package LorbeVel;

/**
 * Callback interface for events. Parameters are positional and carry no names, so their meaning is
 * set by whatever fires the events.
 */
public interface EventListener2
{
    void onError(int param1, String param2);

    void onTable(String param1, String param2, String param3);

    void onView(String param1, String param2, String param3);

    void onSequence(String param1, String param2, String param3);

    void onRoutine(String param1, String param2, String param3, String param4);

    void onTrigger(String param1, String param2, String param3, String param4);

    void onIndex(String param1, String param2, int param3, String param4);

    void onTableColumn(String param1, String param2, int param3, String param4);

    void onRecord(int param1, String param2, int param3, String param4, String param5, String param6, String param7, int param8);

    void onStart();

    void onMessage(String param1, String param2);

    void onWarning(String param1);
}
