package LorbeVel;

/**
 * Each callback carries an int index as its first argument.
 */
public interface ValueSink2 extends ProgressListener2 {
  public void onValue(int i, String value);

  public void onNamedValue(String name, int i, String value);

  public void onLabel(int i, final String label);

  public void onRow(int i, String s, String s1, String s2, final String s3);

  public void onRowArray(int i, String s, String s1, String s2, String[] strings);

  public void onBlob(int i, String s, String s1, String s2, long l, int j, byte[] b);

  public void onCell(int i, String s, String s1, final String s2);
}
