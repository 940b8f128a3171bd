package LorbeVel;

/**
 * Wraps a SoapEngine and forwards its events to an optional ReportSink4; every report method does
 * nothing when no listener is set.
 */
public class SoapClient3 implements StatusListener 
{
   private SoapEngine engine = null;
   private ReportSink4 listener = null;

   public SoapClient3() 
   { 
      this(null); 
   }

   public SoapClient3(ReportSink4 listener) 
   {
      this(listener, null);
   }

   public SoapClient3(ReportSink4 listener, Object owner)
   {
      this.listener = listener;

      try
      {
         // The engine is told this object as owner unless the caller supplies another.
         engine = new SoapEngine(this, (owner == null) ? this : owner);
         // Defaults are applied with initializing set, and the flag is cleared afterwards even if
         // a setter throws, since the SshException is swallowed.
         engine.initializing = true;
         engine.setActive(false);
         engine.setAction("");
         engine.setActionUri("");
         engine.setAuthorization("");
         engine.setFirewallType(0);
         engine.setFirewallPort(0);
         engine.setMethod("");
         engine.setMethodUri("");
         engine.setPassword("");
         engine.setProxyServer("");
         // The SOAP 1.1 encoding namespace is the default encoding style.
         engine.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
         engine.setProxyPort(0);
         // Default timeout is 60; the transfer limit and ports start at zero.
         engine.setTimeout(60);
         engine.setTransferLimit(0L);
         engine.setUrl("");
         engine.setUser("");
         engine.setValueFormat("");
      }
      catch (SshException e) {}

      engine.initializing = false;
   }

   public void loadText(String content)
   {
      // Engine failures surface as the unchecked RuntimeCryptoException.
      try { engine.add(new Certificate2(content)); }
      catch(SshException x) { throw new RuntimeCryptoException(x); }
   }

   public void loadRecord(int encoding, String type, String service, String location)
   {
      try { engine.add(new Certificate2(encoding, type, service, location)); }
      catch(SshException x) { throw new RuntimeCryptoException(x); }
   }

   public String readValue(String locator)
   {
      try { return engine.evaluate(locator); }
      catch(SshException x) { throw new RuntimeCryptoException(x); }
   }

   @Override
   public void onMessage(int status, String message)
   {
      if (listener != null)
         listener.onStatus(status, message);
   }

   @Override
   public void onEvent(String source, int level, String message)
   {
      if (listener != null)
         listener.onWarning(source, level, message);
   }

   @Override
   public void onWarning(int level, String message)
   {
      if (listener != null)
         listener.onInfo(level, message);
   }

   @Override
   public void onCode(int code)
   {
      if (listener != null)
         listener.onCode(code);
   }

   @Override
   public void onStatus(int code, String message)
   {
      if (listener != null)
         listener.onError(code, message);
   }

   @Override
   public void onHeader(String name, String content)
   {
      if (listener != null)
         listener.onPair(name, content);
   }

   @Override
   public void onDetail(int index, String name, String content)
   {
      if (listener != null)
         listener.onTriple(index, name, content);
   }

   @Override
   public void onFlags(String name, boolean[] flags)
   {
      if (listener != null)
         listener.onFlags(name, flags);
   }

   @Override
   public void onDetailedEvent(String name, String content, String parenttag, String typetag, String ordertag, boolean ascending)
   {
      if (listener != null)
         listener.onDetails(name, content, parenttag, typetag, ordertag, ascending);
   }

   @Override
   public void write(byte[] buffer, String name, String id, String source, boolean[] flags)
   {
      if (listener != null)
         listener.onWrite(buffer, name, id, source, flags);
   }

   @Override
   public void onMessage(String message)
   {
      if (listener != null)
         listener.onMessage(message);
   }

   @Override
   public void onCount(int count)
   {
      if (listener != null)
         listener.onCount(count);
   }

   @Override
   public void onData(int percent, long consumed, int total)
   {
      if (listener != null)
         listener.onProgress(percent, consumed, total);
   }
}
