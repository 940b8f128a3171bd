package LorbeVel;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads registry strings through private methods of the platform Preferences class, and falls back
 * to the reg command line tool.
 */
public class RegistryAccess {

  private static Preferences userPrefs = Preferences.userRoot();
  private static Preferences systemPrefs = Preferences.systemRoot();
  private static Class<? extends Preferences> prefsClass = userPrefs.getClass();
  private static Method openKeyInt = null;
  private static Method openKeyLong = null;
  private static Method closeKeyInt = null;
  private static Method closeKeyLong = null;
  private static Method queryValueInt = null;
  private static Method queryValueLong = null;
  private static Method enumValueInt = null;
  private static Method enumValueLong = null;
  private static Method queryInfoInt = null;
  private static Method queryInfoLong = null;
  private static Method enumKeyInt = null;
  private static Method enumKeyLong = null;
  private static Method createKeyInt = null;
  private static Method createKeyLong = null;
  private static Method setValueInt = null;
  private static Method setValueLong = null;
  private static Method deleteKeyInt = null;
  private static Method deleteKeyLong = null;
  private static Method deleteValueInt = null;
  private static Method deleteValueLong = null;

  private static boolean useLongHandles = false;

  static {
    // Looks up the int-handle signatures first; if any lookup fails, all methods are looked up
    // again with long handles.
    try {
      openKeyInt = prefsClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] {
        int.class, byte[].class, int.class});
      if (openKeyInt != null) {
        openKeyInt.setAccessible(true);
      }
      closeKeyInt = prefsClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] {
        int.class});
      if (closeKeyInt != null) {
        closeKeyInt.setAccessible(true);
      }
      queryValueInt = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] {
        int.class, byte[].class});
      if (queryValueInt != null) {
        queryValueInt.setAccessible(true);
      }
      enumValueInt = prefsClass.getDeclaredMethod("WindowsRegEnumValue", new Class[] {
        int.class, int.class, int.class});
      if (enumValueInt != null) {
        enumValueInt.setAccessible(true);
      }
      queryInfoInt = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[] {
        int.class});
      if (queryInfoInt != null) {
        queryInfoInt.setAccessible(true);
      }
      enumKeyInt = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[] {
        int.class, int.class, int.class});
      if (enumKeyInt != null) {
        enumKeyInt.setAccessible(true);
      }
      createKeyInt = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx", new Class[] {
        int.class, byte[].class});
      if (createKeyInt != null) {
        createKeyInt.setAccessible(true);
      }
      setValueInt = prefsClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[] {
        int.class, byte[].class, byte[].class});
      if (setValueInt != null) {
        setValueInt.setAccessible(true);
      }
      deleteValueInt = prefsClass.getDeclaredMethod("WindowsRegDeleteValue", new Class[] {
        int.class, byte[].class});
      if (deleteValueInt != null) {
        deleteValueInt.setAccessible(true);
      }
      deleteKeyInt = prefsClass.getDeclaredMethod("WindowsRegDeleteKey", new Class[] {
        int.class, byte[].class});
      if (deleteKeyInt != null) {
        deleteKeyInt.setAccessible(true);
      }
    } catch (Exception e) {
      // If the long lookups fail as well, the error is swallowed, and later reads fail on null
      // Method objects and are reported as SshException.
      try {
        openKeyLong = prefsClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] {
          long.class, byte[].class, int.class});
        if (openKeyLong != null) {
          openKeyLong.setAccessible(true);
        }
        closeKeyLong = prefsClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] {
          long.class});
        if (closeKeyLong != null) {
          closeKeyLong.setAccessible(true);
        }
        queryValueLong = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] {
          long.class, byte[].class});
        if (queryValueLong != null) {
          queryValueLong.setAccessible(true);
        }
        enumValueLong = prefsClass.getDeclaredMethod("WindowsRegEnumValue", new Class[] {
          long.class, int.class, int.class});
        if (enumValueLong != null) {
          enumValueLong.setAccessible(true);
        }
        queryInfoLong = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[] {
          long.class});
        if (queryInfoLong != null) {
          queryInfoLong.setAccessible(true);
        }
        enumKeyLong = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[] {
          long.class, int.class, int.class});
        if (enumKeyLong != null) {
          enumKeyLong.setAccessible(true);
        }
        createKeyLong = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx", new Class[] {
          long.class, byte[].class});
        if (createKeyLong != null) {
          createKeyLong.setAccessible(true);
        }
        setValueLong = prefsClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[] {
          long.class, byte[].class, byte[].class});
        if (setValueLong != null) {
          setValueLong.setAccessible(true);
        }
        deleteValueLong = prefsClass.getDeclaredMethod("WindowsRegDeleteValue", new Class[] {
          long.class, byte[].class});
        if (deleteValueLong != null) {
          deleteValueLong.setAccessible(true);
        }
        deleteKeyLong = prefsClass.getDeclaredMethod("WindowsRegDeleteKey", new Class[] {
          long.class, byte[].class});
        if (deleteKeyLong != null) {
          deleteKeyLong.setAccessible(true);
        }
        useLongHandles = true;
      } catch (Exception exception) {
      }
    }
  }

  public static String readRegistryString(int root, String key, String value)
    throws SshException
  {
    // Only these two root values are accepted; -2147483646 is read through systemRoot and
    // -2147483647 through userRoot.
    if (root == -2147483646) {
      return readFromPreferences(systemPrefs, root, key, value);
    }
    if (root == -2147483647) {
      return readFromPreferences(userPrefs, root, key, value);
    }

    throw new SshException(0, "Registry is not supported. (hkey=" + root + ")");
  }

  private static String readFromPreferences(Preferences prefs, int root, String key, String value)
    throws SshException
  {
    if (!useLongHandles) {
      return readWithIntHandles(prefs, root, key, value);
    }
    return readWithLongHandles(prefs, root, key, value);
  }

  private static String readWithIntHandles(Preferences prefs, int root, String key, String value) throws SshException
  {
    try {
      // Element 1 of the returned array is the error code and element 0 is the handle; any nonzero
      // code returns null without querying.
      int[] openKeyRet = (int[])openKeyInt.invoke(prefs, new Object[] {
        new Integer(root), toNullTerminatedBytes(key), new Integer(131097) });
      int openKey;
      if (openKeyRet[1] == 0)
        openKey = openKeyRet[0];
      else
        return null;
      byte[] rawValue = (byte[])queryValueInt.invoke(prefs, new Object[] {
        new Integer(openKey), toNullTerminatedBytes(value) });
      // The key is closed before the value is checked, so both paths release the handle.
      closeKeyInt.invoke(prefs, new Object[] { new Integer(openKey) });
      if (rawValue != null) {
        return new String(rawValue).trim();
      }

      // A null value falls back to the reg tool, which needs the root prefix added again.
      return queryRegCommand(root, key, value);
    } catch (Exception e) {
      throw new SshException(0, "Failed to readString. (" + e.getMessage() + ")");
    }
  }

  private static String readWithLongHandles(Preferences prefs, int root, String key, String value)
    throws SshException
  {
    try
    {
      long[] openKeyRet = (long[])openKeyLong.invoke(prefs, new Object[] {
        new Long(root), toNullTerminatedBytes(key), new Integer(131097) });
      long openKey;
      if (openKeyRet[1] == 0L) {
        openKey = openKeyRet[0];
      }
      else
        return null;
      byte[] rawValue = (byte[])queryValueLong.invoke(prefs, new Object[] {
        new Long(openKey), toNullTerminatedBytes(value) });
      closeKeyLong.invoke(prefs, new Object[] { new Long(openKey) });
      if (rawValue != null)
      {
        return new String(rawValue).trim();
      }

      return queryRegCommand(root, key, value);
    }
    catch (Exception e) {
      throw new SshException(0, "Failed to readString. (" + e.getMessage() + ")");
    }
  }

  private static byte[] toNullTerminatedBytes(String s)
  {
    // Each char is cast to one byte, so only characters in the 0-255 range keep their value.
    byte[] b = new byte[s.length() + 1];
    for (int ii = 0; ii < s.length(); ii++)
      b[ii] = ((byte)s.charAt(ii));
    b[s.length()] = 0;
    return b;
  }

  private static final String queryRegCommand(int hkey, String key, String value)
  {
    if (hkey == -2147483647) {
      key = "HKEY_CURRENT_USER\\" + key;
    }
    if (hkey == -2147483646) {
      key = "HKEY_LOCAL_MACHINE\\" + key;
    }
    try
    {
      // ARGUMENTS ARE PASSED SEPARATELY SO KEY AND VALUE CANNOT ADD ARGUMENTS OF THEIR OWN
      Process regProcess = Runtime.getRuntime().exec(new String[] { "reg", "query", key, "/v", value });
      RegistryAccess.ProcessOutputReader reader = new RegistryAccess.ProcessOutputReader(regProcess.getInputStream());
      reader.start();
      // The reader thread drains stdout while waitFor blocks, so a full pipe cannot stall the
      // process.
      regProcess.waitFor();
      reader.await();
      try
      {
        String output = reader.getOutput();

        int typepos = output.indexOf("REG_");
        // When no type marker is found, or it is at offset 0, the result is an empty string, not
        // null.
        if (typepos <= 0) {
          return "";
        }
        int valpos = output.indexOf(" ", typepos);
        if (valpos <= 0) {
          return "";
        }
        String type = output.substring(typepos, valpos).trim();
        String val = output.substring(valpos).trim();
        if (type.equals("REG_DWORD")) {
          // A hex DWORD comes back in decimal, so 0x1A gives "26".
          if ((val.startsWith("0x")) || (val.startsWith("0X")))
          {
            String hexVal = val.substring(2);
            int ival = StringUtil.parseHex(hexVal);

            return "" + ival; }
          return val;
        }
        return val;
      }
      catch (Exception e)
      {
      }
    } catch (Exception e) {
      return null;
    }
    // Reached only when parsing the output throws; a single space is returned, while a failure to
    // start the process returns null.
    return " ";
  }

  static class ProcessOutputReader
    implements Runnable
  {
    private InputStream stream;
    private StringWriter buf = new StringWriter();
    /**
     * The thread is created together with the reader and runs run() once start() is called.
     */
    private Thread reader = ConfigurableProcessor.createThread(this);

    public ProcessOutputReader(InputStream stream)
    {
      this.stream = stream;
    }

    public void start() {
      reader.start();
    }

    public void await() throws InterruptedException {
      reader.join();
    }

    public void run() {
      try {
        int x=0;
        // Each byte becomes one char, so only single-byte output is read correctly.
        while ((x=stream.read()) != -1)
          buf.write(x);
      }
      catch (Exception e)
      {
      }
    }

    public String getOutput() {
      return buf.toString();
    }
  }
}
