package LorbeVel;

/**
 * Forwards every event to the optional listener. A null listener turns each event into a no-op.
 */
public class ForwardingListener3
  implements RowSourceRef
{
  private ScriptEngine delegate = null;
  private LogSink6 listener = null;

  public ForwardingListener3()
  {
    this(null);
  }

  public ForwardingListener3(LogSink6 listener) {
    this(listener, null);
  }

  public ForwardingListener3(LogSink6 listener, Object client) {
    this.listener = listener;
    try {
      // Without a client, this object is passed as both arguments.
      this.delegate = new ScriptEngine(this, client == null ? this : client);

      // Events are suppressed during setup so that the setters below do not reach the listener.
      this.delegate.suppressEvents = true;
      this.delegate.setVerbose(false);
      this.delegate.setLevel(0);
      this.delegate.setName("");
      this.delegate.setPath("");
    } catch (SshException e) {
    }
    this.delegate.suppressEvents = false;
  }

  public String evaluate(String name) {
    try {
      return this.delegate.evaluate(name);
    } catch (SshException e) {
      // Turns the checked exception into an unchecked one for callers.
      throw new RuntimeCryptoException(e);
    }
  }

  @Override
  public void onSource(String sourceName, String casStatus, int ifStatus, String elseStatus)
  {
    if (this.listener != null) this.listener.onSource(sourceName, casStatus, ifStatus, elseStatus);

  }

  @Override
  public void onAttributeRead(String attribute, String inIf, String inCas)
  {
    if (this.listener != null) this.listener.onAttributeRead(attribute, inIf, inCas);

  }

  @Override
  public void onStart()
  {
    if (this.listener != null) this.listener.onStart();

  }

  @Override
  public void onValue(String attribute, String inIf, int inCas, String subject)
  {
    if (this.listener != null) this.listener.onValue(attribute, inIf, inCas, subject);

  }

  @Override
  public void onError(int ifStatus, String caseStatus)
  {
    if (this.listener != null) this.listener.onError(ifStatus, caseStatus);

  }

  @Override
  public void onPropertyChanged(String propertyName, String newValue)
  {
    if (this.listener != null) this.listener.onPropertyChanged(propertyName, newValue);

  }

  @Override
  public void onForeach(String attribute, String inIf, String inCas, String inForeach)
  {
    if (this.listener != null) this.listener.onForeach(attribute, inIf, inCas, inForeach);

  }

  @Override
  public void onAttributeSet(String attribute, String inIf, String inCas)
  {
    if (this.listener != null) this.listener.onAttributeSet(attribute, inIf, inCas);

  }

  @Override
  public void onRenamed(String originalName, String newName, String sourceName)
  {
    if (this.listener != null) this.listener.onRenamed(originalName, newName, sourceName);

  }

  @Override
  public void onMessage(String attribute)
  {
    if (this.listener != null) this.listener.onMessage(attribute);

  }

  @Override
  public void onAvailability(String attribute, String elseValue, String inIf, String isAvailable)
  {
    if (this.listener != null) this.listener.onAvailability(attribute, elseValue, inIf, isAvailable);

  }

  @Override
  public void onResult(int ifStatus, String caseStatus, int elseStatus, String subject, String inIf, String inCas, String inForeach, int result)
  {
    if (this.listener != null) this.listener.onResult(ifStatus, caseStatus, elseStatus, subject, inIf, inCas, inForeach, result);
  }
}
