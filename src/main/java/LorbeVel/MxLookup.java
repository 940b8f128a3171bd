package LorbeVel;

/**
 * The client that performs the Mail Exchange record lookups.
 */

public class MxLookup extends UdpControl {

   /**
    * MxLookup - Create a new Mx Lookup Object
    */
   public MxLookup(Object parent, Object name) {
      super(parent, name);
      if (parent instanceof MxListener)
         listener = (MxListener) parent;

      // Initialize the properties
      reset();

   }

   /**
    * Reset - Reset all Service-specific information
    */
   private void reset() {
      hostName = "";
      queryName = "";
      queryId = 1;
      pendingState = 0;
      statusText = "";

      setInterval(60);
      try {
         // setTimeout forwards to setRemotePort, so this sets remote port 53, the DNS port; a
         // failure leaves the port unchanged.
         setTimeout(53);
      } catch (SshException e) {
      }
   }

   /**
    * MX Lookup Method to call to send the query to get the Mail Exchangers
    * @param host (String) The name of the host
    */
   public void lookupMx(String host) throws SshException {
      byte[] packet;
      byte[] hostBytes;
      int i;
      int len;
      int lastPeriod;
      long startTime;

      synchronized (lock) {
         // A null or empty host cancels: state is cleared and the socket deactivated. onTimeout
         // relies on this.
         if (host == null || host.length() == 0) {
            hostName = "";
            statusText = "";
            pendingState = 0;
            try {
               setActive(false);
            } catch (SshException e) {
            }
            return;
         }

         // Only one query may be outstanding; error 530 otherwise.
         if (pendingState != 0) {
            throw new SshException(530, "Busy performing current action.");

         }

         // Only track the pending query when a timeout is set.
         if (timeoutUnits > 0) {
            pendingState = queryId;
         }
      }

      hostName = "";
      statusText = "";
      queryName = host;

      // Convert host to bytes for faster processing
      hostBytes = ByteUtil.toBytes(host);
      lastPeriod = host.lastIndexOf('@') + 1;

      // Setup the buffer for the query packet: 12 bytes of header, the
      // labels of the query name, a terminating null and 4 bytes (type
      // and class).
      len = 13 + host.length() - lastPeriod + 5;
      packet = new byte[len];

      i = 0;

      // Setup the query header. We only need to set the transaction Id
      // and a flag to specify that this is a regular query and to allow
      // recursion.
      packet[i++] = (byte) (queryId >> 8);
      packet[i++] = (byte) (queryId & 0xFF);
      packet[i++] = (byte) 1;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 1;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 0;

      do {

         // Set the number of characters in the domain name.
         int nextPeriod = host.indexOf('.', lastPeriod);
         int length;
         // The last label runs to the end of the host; indexOf returning -1 then makes lastPeriod
         // 0, which ends the loop.
         if (nextPeriod == -1) {
            length = host.length() - lastPeriod;
         } else {
            length = nextPeriod - lastPeriod;
         }

         packet[i++] = (byte) length;

         // Copy this fragment of the domain name into the packet.
         System.arraycopy(hostBytes, lastPeriod, packet, i, length);
         i += length;

         lastPeriod = nextPeriod + 1;
      } while (lastPeriod != 0);

      // Terminating zero label, then query type 15 (MX) and class 1 (IN), both big-endian.
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 15;
      packet[i++] = (byte) 0;
      packet[i++] = (byte) 1;

      // Increase the query ID.
      queryId++;
      // Ids stay within 15 bits and skip 0, because pendingState 0 means idle, e.g. 0x7FFF wraps
      // to 1.
      queryId &= 0x7FFF;
      if (queryId == 0)
         queryId++;

      try {
         startTime = System.currentTimeMillis();

         if (!isActive()) {
            setActive(true);
         }

         // Send the packet
         sendBytes(packet);

         synchronized (lock) {
            while (isActive() && pendingState != 0) {
               // Remaining wait is the timeout measured from before the send; at or below zero
               // error 201 is raised.
               int delay = (int) (startTime + (timeoutUnits * timeoutUnitMillis) - System
                     .currentTimeMillis());
               if (delay <= 0) {
                  throw new SshException(201, "Timeout.");
               }
               waitFor(delay);
            }
         }
      } finally {
         synchronized (lock) {
            // Cleared on every exit, including timeouts, so the next lookup is not rejected as
            // busy.
            pendingState = 0;
         }
      }
   }

   /**
    * Inherited Timeout message
    */
   @Override
   void onTimeout() {
      lookupMx((String) null);
   }

   /**
    * Sets the remote port through {@link #setRemotePort setRemotePort}.
    */
   public void setTimeout(int newTimeout) throws SshException {
      setRemotePort(newTimeout);
   }

   /**
    * Returns the remote host field through {@link #getRemoteHostField}.
    * @return String Remote host
    */
   public String getResultHost() {
      return getRemoteHostField();
   }

   public void setQueryName(String newHostname) throws SshException {
      setRemoteHost(newHostname);
   }

   /**
    *  readName - General routine for reading a name.
    *  @param b (byte[]) byte array that we are reading the name from
    *  @param offset (int) to start at
    *  @param name (StringBuffer) receives the name
    *  @return int the offset following the name
    */
   private int readName(byte[] b, int offset, StringBuffer name) {
      if (offset >= b.length) {
         return b.length;
      }

      int j, n, nameLength = 0;
      int lowest = offset;

      while (offset < b.length && b[offset] != 0) {
         n = b[offset];
         // The top two bits mark a compression pointer. The byte is signed, but values of 0x80 and
         // above still pass this test.
         if ((n & 0xC0) > 0) {
            // A pointer to somewhere else in the packet. The offset
            // following the first pointer is the one to return, so it
            // is saved only once.
            if (offset + 1 >= b.length) {
               return b.length;
            }
            if (nameLength == 0) {
               // The offset returned is the one after the first pointer, not after the jumped-to
               // name.
               nameLength = offset + 2;
            }
            j = ByteUtil.readUnsigned(b, offset, 2);
            // A pointer refers to a prior occurrence of a name.
            if ((j & 0x3FFF) >= lowest) {
               return b.length;
            }
            offset = j & 0x3FFF;
            lowest = offset;
            continue;
         } else {
            // A label that runs past the data ends the read; truncated names return b.length.
            if (offset + 1 + n > b.length) {
               return b.length;
            }
            if (name.length() > 0) {
               name.append('.');
            }
            name.append(ByteUtil.readString(b, offset + 1, b[offset]));
            offset += b[offset] + 1;
         }
      }

      if (offset >= b.length) {
         return b.length;
      }

      return nameLength > 0 ? nameLength : offset + 1;
   }

   /**
    * onData - When we receive the data back from the Mail Lookup operation
    * @param data (byte [])Returned byte stream
    * @param host (String) The sending host
    * @param port of the host that will transmit back (int)
    */
   @Override
   public void onData(byte data[], String host, int port) {

      int offset;
      int rcode;
      int i;
      int j;
      int id;
      int type;
      int clss;
      int ttl;
      int rdlength;
      int preference;
      int currentPreference;
      StringBuffer domain = new StringBuffer();
      StringBuffer nameServer = new StringBuffer();
      boolean found = false;
      String currentNameServer;

      // If we do not have enough data, then return
      if (data.length < 12)
         return;

      // Read the query id and response code
      id = ByteUtil.readUnsigned(data, 0, 2);
      // The response code is the low 4 bits of header byte 3.
      rcode = data[3] & 0xF;
      offset = 12;

      if (rcode != 0) {
         switch (rcode) {
         case 1:
            statusText = "Format error";
            break;
         case 2:
            statusText = "Server failure";
            break;
         case 3:
            statusText = "Name error";
            break;
         case 4:
            statusText = "Not implemented";
            break;
         case 5:
            statusText = "Refused";
            break;
         default:
            statusText = "Unknown Error";
            break;
         }
         offset = readName(data, offset, domain);
         // Error responses still release a waiting lookup, with the response code as status.
         notifyResult(id, domain.toString(), "", 0, 0, rcode, statusText,
               found);
         return;
      }

      // Read in the number of each record type contained in this packet.
      int questionCt = ByteUtil.readUnsigned(data, 4, 2);
      int answerCt = ByteUtil.readUnsigned(data, 6, 2);
      ByteUtil.readUnsigned(data, 8, 2); /* unused authority count */
      ByteUtil.readUnsigned(data, 10, 2); /* unused additional count */
      if (answerCt == 0) {
         statusText = "No mail servers were found.";
         // No answers are reported with status 100.
         notifyResult(id, domain.toString(), "", 0, 0, 100, statusText, found);
         return;
      }

      // Read the question section. We don't really care about the question, but
      // we have to read past it.
      for (i = 0; i < questionCt; i++) {
         offset = readName(data, offset, domain);
         // Skips the question type and class, 2 bytes each.
         offset += 4;
      }

      // Process each answer
      currentNameServer = "";
      // Only a preference below 65535 replaces the start value, so a lone 65535 record leaves
      // hostName empty.
      currentPreference = 65535;

      for (i = 0; i < answerCt; i++) {
         offset = readName(data, offset, new StringBuffer());

         // Read in the type and class
         type = ByteUtil.readUnsigned(data, offset, 2);
         offset += 2;
         clss = ByteUtil.readUnsigned(data, offset, 2);
         offset += 2;

         // Read time-to-live and data length
         ttl = ByteUtil.readUnsigned(data, offset, 4);
         offset += 4;
         rdlength = ByteUtil.readUnsigned(data, offset, 2);
         offset += 2;

         // We are only interested in MX and Class IN. The exchanger with
         // the lowest preference is kept.
         if (type == 15 && clss == 1) {
            preference = ByteUtil.readUnsigned(data, offset, 2);
            j = offset + 2;
            nameServer = new StringBuffer();
            readName(data, j, nameServer);
            if (preference < currentPreference) {
               currentPreference = preference;
               currentNameServer = nameServer.toString();
            }

            // We notify each time we get an entry.
            notifyResult(id, domain.toString(), nameServer.toString(),
                  preference, ttl, rcode, "OK", found);
         }
         // Moves to the next record by its data length, whatever its type.
         offset += rdlength;
      }

      hostName = currentNameServer;

      statusText = "OK";
   }

   /**
    * notifyResult - notify when we have a result back from our query
    * @param qid (int) ID indicator
    * @param domain (String) The Domain of the MX Server
    * @param mailExchanger (String) The Mail Exchanger
    * @param preference (int) Preference number specified by Mail Server 
    * @param ttl (int) Time To Live in seconds for a return from the server
    * @param status (int) Status of returned action from perform action
    * @param text (String) Response Text
    */
   public void notifyResult(int qid, String domain, String mailExchanger,
         int preference, int ttl, int status, String text, boolean override) {
      // Only the id being waited on releases the waiting lookup; other responses still reach the
      // listener.
      if (qid == pendingState) {
         pendingState = 0;
         CommonUtil.notifyWaiters(lock);
      }

      if (listener != null) {
         listener.notifyResult(qid, domain, mailExchanger, preference, ttl,
               status, text, override);
      }
   }

   @Override
   public void notifyFailure(int qid, String message) {
      pendingState = 0;
      if (listener != null) {
         listener.notifyFailure(qid, message);
      }

   }

   // MxLookup Variables
   private String hostName = "";
   private String queryName = "";
   protected int queryId = 1;
   private int pendingState = 0;
   private String statusText = "";

   // The Listener Variables
   private MxListener listener = null;

}
