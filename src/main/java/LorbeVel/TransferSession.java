package LorbeVel;

import java.util.Vector;

/**
 * Holds per-request header data and a response body on top of the HTTP request state, and forwards
 * protocol events to the owner when the owner is a ProtocolEventHandler.
 */
public class TransferSession extends HttpComponent
{
   private ProtocolEventHandler handler = null;
   private Vector headers = new Vector();
   private String name = null;
   private String value = null;
   private String type = null;
   private Vector entries = new Vector();
   private int index = -1;
   private String message = null;
   private Certificate2 state = null;
   private String body = null;
   private DigestEngine request = null;

   class HeaderEntry
   {
      private String name;
      private String value;
      private String type;

      public void setValue(String v)
      {
         value = v;
      }

      public void setName(String n)
      {
         name = n;
      }

      public void setType(String t)
      {
         type = t;
      }
   }

   public TransferSession(Object owner, Object config)
   {
      super(owner, config);
      // The digest engine gets no owner of its own, only the shared config, so its events are not
      // routed to this object's owner.
      request = new DigestEngine(null, config);

      request.setMode(3);
      request.setEnabled(true);
      // Any other owner type leaves handler null, and the notify and approval methods then do
      // nothing.
      if(owner instanceof ProtocolEventHandler)
         handler = (ProtocolEventHandler)owner;
   }

   public void setName(String n)
   {
      name = n;
   }

   public void setValue(String v)
   {
      value = v;
   }

   public void setType(String t)
   {
      type = t;
   }

   /**
    * Grows or truncates the entry list; slots added this way hold an empty entry.
    */
   public void ensureSize(int size)
   {
      entries.setSize(size);
      for (int i = 0; i < size; i++)
         if (entries.get(i) == null)
            entries.set(i, new HeaderEntry());
   }

   public void setIndex(int i)
   {
      index = i;
   }

   /**
    * An index outside 0..size-1, including the initial -1, is ignored without error.
    */
   public void setEntryName(String n)
   {
      if((index < entries.size() ) && ( index >= 0 ))
          ((HeaderEntry)entries.get(index)).setName(n);
   }

   public void setEntryValue(String v)
   {
      if((index < entries.size() ) && ( index >= 0 ))
          ((HeaderEntry)entries.get(index)).setValue(v);
   }

   public void setEntryType(String t)
   {
      if((index < entries.size() ) && ( index >= 0 ))
          ((HeaderEntry)entries.get(index)).setType(t);
   }

   public void setMessage(String m)
   {
      message = m;
   }

   public void reset()
   {
      resetState();
   }

   protected String getProperty(ParameterToken att) throws ParseException
   {
      // Reading "Response" with no value returns the stored body, and setting it returns an empty
      // string.
      if(att.nameEquals("TransferredHeaders") &&
             att.isValueless())
               return getTransferredHeaders();
      else if(att.nameEquals("Response"))
      {
         if (att.isValueless())
           return body;
         else
         {
           body = att.getValue();
           return "";
         }
      }
      else
         return super.getProperty(att);
   }


   public void notifyEvent(int jmens, String msg, String name)
   {
      if(handler != null)
	   handler.notifyEvent(jmens,msg,name);
   }

   public void notifyCode(int jmens, String name)
   {
      if(handler != null)
	   handler.notifyCode(jmens,name);
   }

   public void requestApproval(String name, boolean[] flags)
   {
      if(handler != null)
	  handler.requestApproval(name,flags);
   }

   protected void resetState()
   {
      // Clears the base state first, then replaces the collections instead of clearing them, so
      // any earlier references keep their old contents.
      super.resetAll();

      name = null;
      value = null;
      headers = new Vector();
      type = null;
      entries = new Vector();
      index = -1;
      message = null;
      state = null;
      body = null;
   }
}
