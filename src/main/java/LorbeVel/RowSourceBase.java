package LorbeVel;

/**
 * The events a component fires to the object that hosts it (ForwardingListener3 passes them on
 * to a LogSink6, in the same order: error, info, flush, warn, logCode, debug, notice, trace,
 * fatal, message, detail, record).
 */
public interface RowSourceBase {
    void onSource(String sourceName, String casStatus, int ifStatus, String elseStatus);

    void onAttributeRead(String attribute, String inIf, String inCas);

    void onStart();

    void onValue(String attribute, String inIf, int inCas, String subject);

    void onError(int ifStatus, String caseStatus);

    void onPropertyChanged(String propertyName, String newValue);

    void onForeach(String attribute, String inIf, String inCas, String inForeach);

    void onAttributeSet(String attribute, String inIf, String inCas);

    void onRenamed(String originalName, String newName, String sourceName);

    void onMessage(String attribute);

    void onAvailability(String attribute, String elseValue, String inIf, String isAvailable);

    void onResult(int ifStatus, String caseStatus, int elseStatus, String subject, String inIf, String inCas,
            String inForeach, int result);
}
