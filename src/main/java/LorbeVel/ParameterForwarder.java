package LorbeVel;

/**
 * Every override hands its arguments unchanged to one method on connect, with no filtering or
 * formatting. Names do not line up one to one: putString goes to logMessage, putNamedString to
 * logWarningMessage, putIndexedString to logConnectionMessage.
 */
class ParameterForwarder extends ParameterBase
{
  private ConnectionControl connect;

  ParameterForwarder(ConnectionControl connect)
  {
    this.connect = connect;
  }

  @Override
  protected void putString(String key, int value, String category)
  {
    this.connect.logMessage(key, value, category);
  }

  @Override
  protected void putBooleanArray(String key, int length, boolean[] values)
  {
    this.connect.logBooleans(key, length, values);
  }

  @Override
  protected void putBinary(String key, byte[] data, boolean flag)
  {
    this.connect.logBytes(key, data, flag);
  }

  @Override
  protected void putNamedString(String key, int length, String value)
  {
    this.connect.logWarningMessage(key, length, value);
  }

  @Override
  protected void putIndexedString(String key, int length, String value)
  {
    this.connect.logConnectionMessage(key, length, value);
  }

  @Override
  public void writeLabel(String key)
  {
    this.connect.logNone(key);
  }

  @Override
  public void writeRow(Object obj, byte[] data, String key, String category, String label, boolean[] flags)
  {
    this.connect.logPacketFor(obj, data, key, category, label, flags);
  }

  @Override
  public void writeName(Object obj, String key)
  {
    this.connect.logFor(obj, key);
  }

  @Override
  public void writeMeta(Object obj, String key, String category, int[] valuePairs, String[] flagPairs, String[] expressionPairs, String[] aliasPairs)
  {
    this.connect.logParameters(obj, key, category, valuePairs, flagPairs, expressionPairs, aliasPairs);
  }
}
