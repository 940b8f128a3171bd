package LorbeVel;

import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

/**
 * Server side of one SSH connection. Most decisions are handed to the SshServerHandler passed as
 * the connection key, always tagged with this connection's sessionId. Cloning is refused.
 */
public class SshServerConnection extends SshConnection implements Cloneable {

   private SshServerHandler sessionHandler = null;

   protected String sessionId = null;

   private boolean forwardingEnabled = false;

   private int maxAuthAttempts = 3;

   private int failureCount = 0;

   private String userName = "";

   private String allowedMethods = "";

   private String messageBuffer = "";

   private Vector keyboardPrompts = new Vector();

   /**
    * The handler is stored only when the key is an SshServerHandler; otherwise it stays null.
    */
   SshServerConnection(Object connectionKey, Socket socket, String sessionId)
   {
      super(connectionKey, socket, sessionId);

      if (connectionKey instanceof SshServerHandler) {
         this.sessionHandler = (SshServerHandler)connectionKey;
      }

      this.sessionId = sessionId;

      this.initState(false);
   }

   public String getSessionId()
   {
      return this.sessionId;
   }

   public void setFailureCount(int failureCount)
   {
      this.failureCount = failureCount;
   }

   public String getAllowedMethods()
   {
      return this.allowedMethods;
   }

   public void setAllowedMethods(String methods)
   {
      this.allowedMethods = methods;
   }

   @Override
   public String getUserName()
   {
      return this.userName;
   }

   @Override
   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public String getMessageBuffer()
   {
      return this.messageBuffer;
   }

   public void setMessageBuffer(String buffer)
   {
      this.messageBuffer = buffer;
   }

   public void setMaxAuthAttempts(int maxAttempts)
   {
      this.maxAuthAttempts = maxAttempts;
   }

   public boolean isForwardingEnabled()
   {
      return this.forwardingEnabled;
   }

   public void setForwardingEnabled(boolean forwardingEnabled)
   {
      this.forwardingEnabled = forwardingEnabled;
   }

   @Override
   public boolean isConnected()
   {
      return this.sessionHandler.isConnected();
   }

   @Override
   public void setTimeout(int timeoutInMillis)
   {
      // Only negative values are rejected; zero is passed on to the base class.
      if (timeoutInMillis < 0)
         throw new SshException(202, "Timeout must be a positive value.");
      super.setTimeout(timeoutInMillis);
   }

   @Override
   protected void doHandshake()
   {
      // Any failure in key exchange or authentication is logged and ends in a shutdown, so the
      // exception never leaves this method. An exception from the shutdown itself is ignored.
      try
      {
         this.setRekeying(true);

         super.doHandshake();

         // perform authentication
         synchronized (this.connectionLock)
         {
             // Authentication runs under connectionLock, so it cannot interleave with channel
             // writes that take the same lock.
             this.handleAuthentication();
         }

         this.completeHandshake();
      }
      catch (Exception ex)
      {
         this.log("SSH handshake failed: " + SshException.messageOf(ex));
         try {
            this.shutdown(false, false);
         }
         catch (SshException ex1) {
         }

      }
   }

   @Override
   public void setSharedKey(BigInteger sharedKey)
   {
      this.sharedKey = sharedKey;
   }

   public void setDhModulus(BigInteger dhModulus)
   {
      this.dhModulus = dhModulus;
   }

   public void setServerKeyBlob(byte[] blob)
   {
      this.serverPublicValue = blob;
   }

   public void setDhPublic(byte[] dhPublic)
   {
      this.clientPublicValue = dhPublic;
   }

   @Override
   public void computeSharedSecret()
   {
      if (SshAlgorithms.isEcdhOrCurve25519(this.keyExchangeAlgorithm))
      {
         byte[] secret = null;
         try {
             secret = CryptoUtil.deriveSecret(this.dhGroup, new AsnKey(this.dhGroup.generator, this.clientPublicValue));
         }
         catch (Exception ex) {
             this.failWith(1038, SshException.messageOf(ex));
         }

         this.sharedSecret = new BigInteger(1, secret);
      }
      else if (SshAlgorithms.isMlkem768Kex(this.keyExchangeAlgorithm))
      {
         byte[] secret = null;
         try {
             secret = CryptoUtil.deriveSecret(this.dhGroup, new AsnKey(this.dhGroup.generator, this.clientPublicValue));
         }
         catch (Exception ex) {
             this.failWith(1038, SshException.messageOf(ex));
         }
         // hash the ML-KEM secret together with the X25519 secret
         CryptoUtil digest = new CryptoUtil();
         try {
            digest.setDigest("SHA256");
            digest.addData(this.mlkemDecapKey, false);
            digest.addData(secret, true);
         }
         catch (Exception ex) {
            throw new SshException(ex);
         }
         this.hybridSharedSecret = digest.digest();
      }
      else
      {
         try
         {
            this.sharedSecret = CryptoUtil.computeDh(
               this.dhModulus,
               this.dhPrivate,
               this.dhPrime,
               this.dhGenerator);
         }
         catch (Exception ex)
         {
            this.failWith(1034, SshException.messageOf(ex));
         }
      }
   }

   @Override
   public void setUserNameSafe(String peerName)
   {
      this.peerName = peerName;
   }

   @Override
   public void setPeerVersion(String peerVersion)
   {
      this.peerVersion = peerVersion;
   }

   public String getPeerVersion()
   {
      return this.peerVersion;
   }

   @Override
   public void setSessionIdBytes(byte[] sessionId)
   {
      this.sessionIdBytes = sessionId;
   }

   @Override
   public void setHashBytes(byte[] hash)
   {
      this.hashBytes = hash;
   }

   public String getPromptName()
   {
      return this.sessionHandler.getPromptName();
   }

   public Vector getKeyboardPrompts()
   {
       // A non-empty local prompt list takes precedence; otherwise the handler's prompts are used.
       if (this.keyboardPrompts != null && this.keyboardPrompts.size() > 0)
           return keyboardPrompts;
       else
           return this.sessionHandler.getPrompts();
   }

   /**
    * Produces the text form read by parsePrompts, with entries joined by ';'. Backslash, comma and
    * semicolon in a prompt get a leading backslash. Example: prompt "a,b" with echo off becomes
    * "a\,b,echo=false".
    */
   public String encodePrompts()
   {
       if (this.keyboardPrompts == null && this.keyboardPrompts.size() == 0)
           return "";
       ByteBuffer3 builder = new ByteBuffer3();

       for (int i = 0; i < this.keyboardPrompts.size(); i++)
       {
           if (i > 0)
               builder.append(';');

           KeyboardPrompt prompt = (KeyboardPrompt)this.keyboardPrompts.get(i);
           String message = prompt.getPrompt();
           for (int j = 0; j < message.length(); j++)
           {
               char ch = message.charAt(j);
               if (ch == '\\' || ch == ',' || ch == ';')
                   builder.append('\\');
             builder.append(ch);
           }

           builder.append(",echo=" + (prompt.isEcho() ? "true" : "false"));
       }

       return builder.getString();
   }

   /**
    * Replaces the local prompt list with entries of the form "message,echo=true|false", separated
    * by ';'. The last entry may omit the trailing ';'. A backslash takes the next character
    * literally. Parsing stops at the first bad keyword or value and keeps the entries already
    * added. Example: "Code\,PIN,echo=false;Token,echo=true" gives "Code,PIN" without echo and
    * "Token" with echo.
    */
   public void parsePrompts(String raw)
   {
       this.keyboardPrompts.clear();

       if (StringUtil.isEmpty(raw))
           return;
       raw = raw.trim();
       if (raw.length() == 0)
           return;

       ByteBuffer3 messageBuffer = new ByteBuffer3();
       ByteBuffer3 auxBuffer = new ByteBuffer3();

       int pos = 0;
       int state = 0;

       while (pos < raw.length())
       {
           char ch = raw.charAt(pos);

           switch (state)
           {
               case 0: {    // read message
                   // A backslash as the very last character has nothing to escape and is kept as a
                   // plain character.
                   if (ch == '\\' && pos < raw.length()-1) {
                       pos++;
                       messageBuffer.append(raw.charAt(pos));
                   }
                   else if (ch == ',')
                       state = 1;
                   else
                       messageBuffer.append(ch);
                   break;
               }
               case 1: {    // read echo keyword
                   if (ch == '=') {
                       auxBuffer.trim();
                       auxBuffer.toLowerCase();
                       // The keyword is trimmed and lowercased, so " ECHO " is also accepted.
                       if (!auxBuffer.equals("echo"))
                           return;
                       auxBuffer.clear();
                       state = 2;
                   }
                   else
                       auxBuffer.append(ch);
                   break;
               }

               case 2: {    // read echo value
                   if (ch == ';') {
                       auxBuffer.trim();
                       auxBuffer.toLowerCase();
                       if (!auxBuffer.equals("true") && !auxBuffer.equals("false"))
                           return;
                       this.keyboardPrompts.add(new KeyboardPrompt(messageBuffer.getString(), auxBuffer.equals("true")));
                       messageBuffer.clear();
                       auxBuffer.clear();
                       state = 0;
                   }
                   else
                       auxBuffer.append(ch);
                   break;
               }
           }
           pos++;
       }

       // Unlike the ';' branch, this value is not trimmed or lowercased, so only an exact "true"
       // or "false" adds the last entry. An entry with no ',' never reaches state 2 and is
       // dropped.
       if ((auxBuffer.equals("true") || auxBuffer.equals("false")) && (state == 2)) {
           this.keyboardPrompts.add(new KeyboardPrompt(messageBuffer.getString(), auxBuffer.equals("true")));
       }
   }

   @Override
   protected String chooseAlgorithm(String clientList[], String serverList[])
   {
     // The server list is passed first, the reverse of this method's parameter order.
     return this.filterAlgorithms(serverList, clientList);
   }

   @Override
   protected void setupKeyExchange(ItemRef clientBlob)
   {
      super.setupKeyExchange(clientBlob);

      if (SshAlgorithms.isEcdhOrCurve25519(this.keyExchangeAlgorithm) || SshAlgorithms.isMlkem768Kex(this.keyExchangeAlgorithm))
      {
         try
         {
            if (this.keyExchangeAlgorithm.equals("ecdh-sha2-nistp256"))
            {
               this.dhGroup = CryptoUtil.getDhGroup(0);
               this.randomSource.setAlgorithm("SHA256");
            }
            else if (this.keyExchangeAlgorithm.equals("ecdh-sha2-nistp384"))
            {
               this.dhGroup = CryptoUtil.getDhGroup(1);
               this.randomSource.setAlgorithm("SHA384");
            }
            else if (this.keyExchangeAlgorithm.equals("ecdh-sha2-nistp521"))
            {
               this.dhGroup = CryptoUtil.getDhGroup(2);
               this.randomSource.setAlgorithm("SHA512");
            }
            else if (this.keyExchangeAlgorithm.equals("curve25519-sha256") || this.keyExchangeAlgorithm.equals("curve25519-sha256@libssh.org") || this.keyExchangeAlgorithm.equals("mlkem768x25519-sha256"))
            {
               this.dhGroup = CryptoUtil.getDhGroup(5);
               this.randomSource.setAlgorithm("SHA256");
            }

            // For curve25519 and the hybrid method the group's public key is used as is. The NIST
            // curves compute theirs from the group.
            byte [] blob = SshServerConnection.emptyKey;
            byte[] value = null;
            if (this.keyExchangeAlgorithm.equals("curve25519-sha256") || this.keyExchangeAlgorithm.equals("curve25519-sha256@libssh.org") || this.keyExchangeAlgorithm.equals("mlkem768x25519-sha256"))
               value = this.dhGroup.publicKey;
            else
               value = this.dhGroup.computePublic(false);
            this.setServerKeyBlob(value);
         }
         catch (Exception ex)
         {
            // The rekeying flag is cleared before rethrowing, so a failed setup does not leave it
            // set.
            this.setRekeying(false);
            throw new SshException(1038, SshException.messageOf(ex));
         }
      }
      else
      {
         if (!SshAlgorithms.isGroupExchange(this.keyExchangeAlgorithm))
            this.initSimpleKex();
      }
   }

   /**
    * With oldRequest set, only the preferred size is on the wire, and the other two bounds are
    * fixed at 1024 and 8192. Otherwise three ints are read in the order stored below.
    */
   protected void handleGroupExchangeRequest(ItemRef requestBlob, boolean oldRequest)
   {
      this.gexRequest = oldRequest;

      this.maxGroup = oldRequest ? 1024 : (int) requestBlob.readInt();
      this.preferredGroup = (int) requestBlob.readInt();
      this.minGroup = oldRequest ? 8192 : (int) requestBlob.readInt();

      int maxIndex = -1;

      this.log("Received Diffie-Hellman group exchange request ("+this.maxGroup+"<"+this.preferredGroup+"<"+this.minGroup+").");

      // Picks the first table size at least as large as the preferred size. Example: preferred
      // 3000 selects the first entry of 3000 bits or more. When no entry qualifies, the largest is
      // used (the smallest if preferred is under 1024).
      for (int i = 0; i < SshAlgorithms.DH_KEY_SIZES.length; i++) {
         if (SshAlgorithms.DH_KEY_SIZES[i] >= this.preferredGroup) {
            maxIndex = i;
            break;
         }
      }

      if (maxIndex < 0)
      {
         if (this.preferredGroup < 1024)
            maxIndex = 0;
         else
            maxIndex = SshAlgorithms.DH_KEY_SIZES.length - 1;
      }

      this.dhPrime = new BigInteger(SshAlgorithms.DH_GROUP_PRIMES[maxIndex], 16);
      // The generator is always 2, whatever prime was chosen.
      this.dhGenerator = new BigInteger("2", 10);

      int pbits = this.dhPrime.bitLength();

      this.initDhGroup(this.dhPrime.bitLength());

      this.log("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of "+pbits +" bits.");

      ItemRef responseBlob = this.newPacket((byte) 31);
      // toByteArray yields minimal two's complement, adding a zero byte when the top bit is set.
      // This matches the SSH mpint form.
      responseBlob.writeBytes(this.dhPrime.toByteArray());
      responseBlob.writeBytes(this.dhGenerator.toByteArray());

      this.sendPacket(responseBlob, true);
   }

   protected void initDhGroup(int primeOrder)
   {
      try {
         // The random source's hash follows the group-exchange variant: SHA256 for DH_GEX_SHA256,
         // SHA1 otherwise.
         if (this.keyExchangeAlgorithm.equals(SshAlgorithms.DH_GEX_SHA256))
            this.randomSource.setAlgorithm("SHA256");
         else
            this.randomSource.setAlgorithm("SHA1");

         BigInteger [] values = CryptoUtil.dhParams(
            this.dhGenerator, this.dhPrime, primeOrder);

         this.dhPrivate = values[0];
         this.setSharedKey(values[1]);
      }
      catch (InvalidPaddingException ex) {
         String message = "Cannot set diffie-hellman group: " + SshException.messageOf(ex);
         throw new SshException(1006, message);
      }
   }

   /**
    * Reads the client's key-exchange value, derives keys, and replies with the host key and the
    * server's value. It then finishes key exchange and sends NEWKEYS unless that was already done.
    */
   protected void handleDhKeyExchange(ItemRef record)
   {
      ItemRef responseBlob = null;

      byte[] keyBlob = this.getServerKeyBlob(this.hashSelector);
      // 31 is the reply type for plain DH, ECDH and hybrid exchanges. Group exchange switches it
      // to 33 below.
      byte type = 31;

      this.setHostKey(keyBlob);

      if (SshAlgorithms.isEcdhOrCurve25519(this.keyExchangeAlgorithm))
         this.setDhPublic(record.readBytes());
      else if (SshAlgorithms.isMlkem768Kex(this.keyExchangeAlgorithm))
      {
         type = 31;
         this.mlkemCiphertext = record.readBytes();
         // split the client value into its ML-KEM and X25519 parts
         byte[] kemPublic = new byte[1184];
         byte[] dhPublic = new byte[32];
         System.arraycopy(this.mlkemCiphertext, 0, kemPublic, 0, 1184);
         System.arraycopy(this.mlkemCiphertext, 1184, dhPublic, 0, 32);
         this.setDhPublic(dhPublic);

         try {
            byte key[][] = CryptoUtil.splitKemKey(kemPublic);
            byte[] mlkemSecret = key[0];
            this.mlkemDecapKey = key[1];
            // The reply value is the first part from splitKemKey, followed by the server's public
            // value.
            this.combinedSecret = new byte[mlkemSecret.length + this.serverPublicValue.length];
            System.arraycopy(mlkemSecret, 0, this.combinedSecret, 0, mlkemSecret.length);
            System.arraycopy(this.serverPublicValue, 0, this.combinedSecret, mlkemSecret.length, this.serverPublicValue.length);
         } catch (Exception e) {
            this.failWith(1038, SshException.messageOf(e));
         }
      }
      else
      {
         // decoded as positive value
         this.setDhModulus(new BigInteger(1, record.readBytes()));
      }

      // create keys
      this.prepareKeys();

      try
      {
         if (SshAlgorithms.isGroupExchange(this.keyExchangeAlgorithm))
            type = 33;

         responseBlob = this.newPacket(type);
         responseBlob.writeBytes(keyBlob);

         if (SshAlgorithms.isEcdhOrCurve25519(this.keyExchangeAlgorithm))
            responseBlob.writeBytes(this.serverPublicValue);
         else if (SshAlgorithms.isMlkem768Kex(this.keyExchangeAlgorithm))
            responseBlob.writeBytes(this.combinedSecret);
         else
            responseBlob.writeBytes(this.getSharedNumber().toByteArray());
         this.sendPacket(responseBlob, this.shouldSendSignature(), this.hashSelector);

         this.log("Sending Diffie-Hellman key exchange reply.");
         this.sendPacket(responseBlob, true);

         this.log("Diffie-Hellman key exchange complete.");

         // finish key exchange
         this.finishKex();

         // already sent new keys packet?
         if (!this.keysSent)
            this.sendNewKeys();
      }
      catch (Exception ex)
      {
         String message = "Diffie-Hellman key exchange failed: " + SshException.messageOf(ex);
         throw new SshException(1000, message);
      }
   }

   /**
    * Incoming keys are switched only when the client's NEWKEYS arrives, independently of the
    * outgoing side.
    */
   @Override
   protected void handleNewKeys()
      throws SshException
   {
      this.log("Received new key packet from client. Setting client keys.");
      super.applyInKeys(this.inCipher, this.inMac, this.inIv,
         this.inKey, this.inMacKey, this.inCompression);
   }

   @Override
   protected void sendNewKeys()
   {
      this.log("Sending new key packet to client. Setting server keys.");
      // NEWKEYS is sent before the outgoing keys change, so it still travels under the old keys.
      // Everything after it uses the new ones.
      this.sendPacket(this.newPacket((byte) 21), true);

      this.applyOutKeys(this.outCipher, this.outMac, this.outIv,
         this.outKey, this.outMacKey, this.outCompression);

      if (this.sigAlgsEnabled && this.sendSigAlgs) {
         if (this.getProtocolLevel() >= 2)
            this.logAt(2, "Sending enabled public key signature algorithms.");

         // Extension info (type 7) goes out after the key switch and lists the accepted signature
         // algorithms under "server-sig-algs".
         ItemRef sigAlgPack = this.newPacket((byte) 7);
         sigAlgPack.writeInt(1); // 1 extension
         sigAlgPack.writeString("server-sig-algs");
         sigAlgPack.writeString(this.getSigAlgsList());

         this.sendPacket(sigAlgPack, true);
      }
   }

   @Override
   public SshChannel openChannel(String type)
   {
      // Searches for a free id starting at nextChannelId and wrapping at the channel limit.
      // Example: limit 8, start 5, with 5 to 7 taken, gives 0. Coming back to the start means
      // every id is in use.
      int channelId = this.nextChannelId;
      while (TimeSource.mapGet(this.channels, ""+channelId) != null)
      {
         channelId = (channelId + 1) % this.getChannelLimit();
         if (channelId == this.nextChannelId)
         {
            // No channels left.
            throw new SshException(1020, "No channels available.");
         }
      }
      this.nextChannelId = channelId;

      String stringChannelId = "" + this.nextChannelId;
      String namedChannelId = this.sessionId + "." + stringChannelId;

      this.log("Attempting to open \""+type+"\" channel [" + namedChannelId + "].");

      SshChannel targetChannel = this.createChannel(this, type, namedChannelId);

      targetChannel.open(this.nextChannelId, this.getInitialWindow(), this.getMaxPacket());
      targetChannel.setForwardingAllowed(this.isForwardingEnabled());

      TimeSource.mapPut(this.channels, stringChannelId, targetChannel);

      return targetChannel;
   }

   /**
    * Looks for a free id the same way as openChannel. When none is left, the request is still
    * fully read, because its remote id is needed for the failure reply.
    */
   @Override
   protected void handleChannelOpen(ItemRef responseBlob)
   {
      boolean maxChannelsReached = false;

      int channelId = this.nextChannelId;
      while (TimeSource.mapGet(this.channels, ""+channelId) != null)
      {
         channelId = (channelId + 1) % this.getChannelLimit();
         if (channelId == this.nextChannelId)
         {
            // No channels left.
            // We need to reject the request by sending an open failure message.
            // Note that we still need to parse the request.
            maxChannelsReached = true;
            break;
         }
      }
      this.nextChannelId = channelId;

      String stringChannelId = "" + this.nextChannelId;
      String namedChannelId = this.sessionId + "." + stringChannelId;

      String channelType = responseBlob.readString();
      int remoteId = (int)responseBlob.readInt();
      // The window is kept as a long so the full unsigned 32-bit range fits.
      long remoteWindow = responseBlob.readInt();
      int remoteMax = (int)responseBlob.readInt();

      // Everything after the fixed fields is type-specific data, passed unparsed to the handler's
      // authorization check.
      byte[] values = responseBlob.getBytes(
         responseBlob.getPosition(), responseBlob.getLength() - responseBlob.getPosition());

      // One-element arrays serve as out-parameters that the handler sets.
      boolean allow[] = new boolean[1];
      allow[0] = false;

      if (!maxChannelsReached)
         this.checkChannelAuthorization(namedChannelId, channelType, values, allow);

      ItemRef sendBlob = null;
      if (!allow[0])
      {
         sendBlob = this.newPacket((byte) 92);
         sendBlob.writeInt(remoteId);
         // Failure reason 4 is a resource shortage; reason 2 is used when the handler denies the
         // open.
         if (maxChannelsReached)
         {
            sendBlob.writeInt(4);
            sendBlob.writeString("No channels available.");
         }
         else
         {
            sendBlob.writeInt(2);
            sendBlob.writeString("Connection denied by software.");
         }
         sendBlob.writeString("");
      }
      else
      {
         SshChannel targetChannel = this.createChannel(this, channelType, namedChannelId);

         targetChannel.open(this.nextChannelId, this.getInitialWindow(), this.getMaxPacket());
         targetChannel.setRemoteParams(remoteId, remoteWindow, remoteMax);
         targetChannel.setForwardingAllowed(this.isForwardingEnabled());

         TimeSource.mapPut(this.channels, stringChannelId, targetChannel);

         sendBlob = this.newPacket((byte) 91);
         sendBlob.writeInt(targetChannel.getRemoteId());
         sendBlob.writeInt(targetChannel.getLocalId());
         sendBlob.writeInt(targetChannel.getWindowSize());
         sendBlob.writeInt(targetChannel.getMaxPacket());

         this.onChannelOpened(targetChannel);
      }

      // Exactly one reply is sent, either confirmation (91) or failure (92).
      this.send(sendBlob);
   }

   private void handleServiceRequest(ItemRef responseBlob)
   {
      ItemRef sendBlob;

      String serviceName = responseBlob.readString();
      boolean available[] = new boolean[1];
      available[0] = false;

      this.sessionHandler.checkService(this.sessionId,
         serviceName, available);

      // An accepted service is answered with type 6. An unknown one disconnects with reason 7.
      if (available[0])
      {
         // we need to send an accept message
         sendBlob = this.newPacket((byte) 6);
         sendBlob.writeString(serviceName);
         this.send(sendBlob);
      }
      else
      {
         this.sendError(7,
            "Service \"" + serviceName + "\" is not available.");
      }
   }

   /**
    * Loops over authentication requests until one succeeds. With maxAuthAttempts above zero, a
    * disconnect follows after that many failed requests in this call; zero or less allows
    * unlimited attempts. The failure counter is local, so the field set by setFailureCount does
    * not affect it.
    */
   private void handleAuthentication()
   {
      String allowedMethods[] = new String[1] ;  // list of methods as string
      String peerName;
      String serviceName;
      String methodName;
      String requestBlob = null;
      String sigAlgorithm;

      ItemRef clientData = null;
      ItemRef sendPacket = null;

      boolean hasSignature;
      boolean authenticated[] = new boolean[1];
      boolean partial[] = new boolean[1];

      int failureCount = 0;

      while (true)
      {
         // receive user name
         clientData = this.receivePacket((byte) 50);

         // user name is UTF-8
         if (this.sessionHandler.isUtf8Enabled())
            peerName = clientData.readString("UTF8");
         else
            peerName = clientData.readString();

         // get service name
         serviceName = clientData.readString();

         // get method name
         methodName = clientData.readString();
         // Only this first read is lowercased; comparisons below mostly ignore case.
         methodName = methodName.toLowerCase();

         allowedMethods[0] = this.getAllowedMethods();
         authenticated[0] = false;
         partial[0] = false;

         // A "none" request is offered to the handler first. On refusal, the allowed list is sent
         // and the next request is read in the same pass, so "none" does not count as a failed
         // attempt unless it is repeated.
         if (methodName.equalsIgnoreCase("none"))
         {
            // --------------------
            // call to authentication handler
            // --------------------
            this.sendAuthResult(peerName, serviceName, methodName, "", authenticated, partial, allowedMethods, "");

            if (!authenticated[0])
            {
               // we need to send failure message
               this.sendAuthFailure(allowedMethods, false);

               // authentication request
               clientData = this.receivePacket((byte) 50);

               // user name is UTF-8
               if (this.sessionHandler.isUtf8Enabled())
                  peerName = clientData.readString("UTF8");
               else
                  peerName = clientData.readString();

               // get service name
               serviceName = clientData.readString();

               // get method name
               methodName = clientData.readString();
            }
         }

         if (!methodName.equalsIgnoreCase("none"))
         {
            // check if current method is allowed
            String methodNames[] = StringUtil.split(allowedMethods[0], ",");
            // a method that is not allowed fails with the reply sent below
            if (StringUtil.contains(methodNames, methodName))
            {
               if (methodName.equalsIgnoreCase("password"))
               {
                  // skip the flag that precedes the password
                  clientData.readBoolean();

                  // password is UTF-8
                  if (this.sessionHandler.isUtf8Enabled())
                     requestBlob = clientData.readString("UTF8");
                  else
                     requestBlob = clientData.readString();

                  // --------------------
                  // call to authentication handler
                  // --------------------
                  this.sendAuthResult(peerName, serviceName, methodName, requestBlob, authenticated, partial, allowedMethods, "");
               }
               else if (methodName.equalsIgnoreCase("publickey"))
               {
                  // this is a public key login
                  // check if signature was sent
                  hasSignature = clientData.readBoolean();

                  // signature algorithm name
                  sigAlgorithm = clientData.readString();
                  String[] enabledSignatureAlgorithms = this.getEnabledSigAlgs();

                  boolean callAuthenticate = true;

                  // An empty enabled list accepts any algorithm. Otherwise a disabled algorithm
                  // skips the handler call, so the attempt fails.
                  if (enabledSignatureAlgorithms.length > 0 && !StringUtil.contains(enabledSignatureAlgorithms, sigAlgorithm))
                  {
                     this.log("Cannot perform public key authentication: Client used a public key signature algorithm that is not enabled (client: "+sigAlgorithm+" server: " + StringUtil.join(",", enabledSignatureAlgorithms) + ")");
                     callAuthenticate = false;
                  }

                  // encoded key or certificate
                  byte[] keyBlob=null;
                  keyBlob = clientData.readBytes();

                  // textual form of the key or certificate
                  if (this.isCertificateAlgorithm(sigAlgorithm))
                     requestBlob = StringUtil.normalizeText(StringUtil.encodeKeyBlock(keyBlob,"CERTIFICATE", 4));
                  else
                     requestBlob = StringUtil.normalizeText(StringUtil.encodeKeyBlock(keyBlob,"SSH2 PUBLIC KEY", 4));

                  // --------------------
                  // call to authentication handler
                  // --------------------
                  if (callAuthenticate)
                     this.sendAuthResult(peerName, serviceName, methodName, requestBlob, authenticated, partial, allowedMethods, sigAlgorithm);

                  // see what the result is
                  if (authenticated[0] || partial[0])
                  {
                     // Without a signature, the key is accepted provisionally with type 60 and a
                     // signed request is expected next. That request must repeat the user,
                     // service, method, algorithm and key exactly, or it is treated as unsigned.
                     if (hasSignature == false)
                     {
                        // ask the client to sign with the accepted key
                        sendPacket = this.newPacket((byte) 60);
                        sendPacket.writeString(sigAlgorithm);
                        sendPacket.writeBytes(keyBlob);

                        // authentication request
                        clientData = this.sendAndReceive(sendPacket, (byte) 50);

                        // user name is UTF-8
                        String nextPeerName;
                        if (this.sessionHandler.isUtf8Enabled())
                           nextPeerName = clientData.readString("UTF8");
                        else
                           nextPeerName = clientData.readString();

                        // get service name
                        String nextServiceName = clientData.readString();

                        // method name must match the first request
                        String nextMethodName = clientData.readString().toLowerCase();

                        hasSignature = clientData.readBoolean();

                        // signature algorithm name
                        String nextSigAlgorithm = clientData.readString();

                        // key blob must match the accepted key
                        byte[] nextKeyBlob = clientData.readBytes();

                        if (!peerName.equals(nextPeerName)
                           || !serviceName.equals(nextServiceName)
                           || !methodName.equalsIgnoreCase(nextMethodName)
                           || !sigAlgorithm.equals(nextSigAlgorithm)
                           || !Arrays.equals(keyBlob, nextKeyBlob))
                        {
                           hasSignature = false;
                        }
                     }

                     if (hasSignature == true)
                     {
                        // we have a signature to check for the key blob
                        // build user public key
                        Certificate2 key;

                        if (this.isCertificateAlgorithm(sigAlgorithm))
                           key = new Certificate2(keyBlob);
                        else
                           key = new Certificate2(10, keyBlob, "", "*");

                        // signed data: exchange blob followed by the request up to the signature
                        ItemRef signedData = new ItemRef();
                        signedData.writeBytes(this.getExchangeBlob());
                        signedData.writeRaw(clientData.getBytes(0, clientData.getPosition()));
                        byte[] values = signedData.toByteArray();

                        byte[] signature = clientData.readBytes();

                        // Verification can only clear the handler's verdict, never grant it.
                        if (authenticated[0] == true)
                           authenticated[0] =
                              this.verifySignature(key, sigAlgorithm,
                                 signature, values);

                        else if (partial[0] == true)
                           partial[0] =
                              this.verifySignature(key, sigAlgorithm,
                                 signature, values);
                     }
                     else
                     {
                        // no signature, so the request fails
                        if (authenticated[0] == true)
                           authenticated[0] = false;
                        else if (partial[0] == true)
                           partial[0] = false;
                     }

                     // Optionally reports the signature outcome to the handler as method
                     // "sigstatus", with value "1" for success and "0" otherwise.
                     if (callAuthenticate && this.wantsSigStatus())
                     {
                        this.sendAuthResult(peerName, serviceName, "sigstatus", !authenticated[0] && !partial[0] ? "0" : "1", authenticated, partial, allowedMethods, sigAlgorithm);
                     }
                  }
               }

               // -----------------
               // check for keyboard interactive authentication
               // -----------------
               else if (methodName.equalsIgnoreCase("keyboard-interactive"))
               {
                  // startPos marks prompts already sent; promptIdx numbers answers across rounds
                  // from 1 ("keyboard-interactive-1", ...).
                  int startPos = 0;
                  int promptIdx = 0;

                  do
                  {
                     // we need to send a server authentication request
                     sendPacket = this.newPacket((byte) 60);
                     sendPacket.writeString("", "UTF8");
                     sendPacket.writeString(this.getPromptName(), "UTF8");
                     sendPacket.writeString("");  // language tag

                     Vector prompts = this.getKeyboardPrompts();

                     // Only the prompts not yet sent are counted and sent in this round.
                     sendPacket.writeInt(prompts.size() - startPos);

                     for (; startPos < prompts.size(); startPos++)
                     {
                        KeyboardPrompt prompt = (KeyboardPrompt)prompts.get(startPos);
                        sendPacket.writeString(prompt.getPrompt(), "UTF8");
                        sendPacket.writeBoolean(prompt.isEcho());
                     }

                     // authentication request
                     clientData = this.sendAndReceive(sendPacket, (byte) 61);

                     // get the number of responses
                     int responseCount;
                     responseCount = (int)clientData.readInt();

                     // process the responses
                     for (int i = 0; i < responseCount; i++)
                     {
                        // get the next response
                        requestBlob = clientData.readString("UTF8");

                        // --------------------
                        // call to authentication handler
                        // --------------------
                        this.sendAuthResult(peerName, serviceName, "keyboard-interactive-" + (promptIdx+1), requestBlob, authenticated, partial, allowedMethods, "");
                        // The first rejected answer ends the exchange and the attempt fails.
                        if (!authenticated[0])
                           break;
                        promptIdx++;
                     }

                     if (!authenticated[0])
                        break;

                     // Once every prompt has been answered, the handler gets a final
                     // "keyboard-interactive" call. If the prompt list has grown by then, the loop
                     // sends the new prompts as another round.
                     if (startPos >= this.getKeyboardPrompts().size())
                     {
                        this.sendAuthResult(peerName, serviceName, "keyboard-interactive", "", authenticated, partial, allowedMethods, "");
                     }
                  } while (startPos < this.getKeyboardPrompts().size());
               }
            }
         }

         // set connection state
         this.authenticated = authenticated[0];

         // did we receive a success
         if (authenticated[0] == true)
         {
            // we were successful... send accept message
            this.send(this.newPacket((byte) 52));

            // if compression set, use it now
            if (this.inCompression.equals("zlib@openssh.com"))
            {
               this.enableCompression();
            }

            return;
         }
         else
         {
            // we need to send failure message back
            this.sendAuthFailure(allowedMethods, partial[0]);

            // check the number of authentication attempts allowed for this connection
            if (this.maxAuthAttempts > 0)
            {
               failureCount++;
               if (failureCount >= this.maxAuthAttempts)
               {
                   String errorMessage = "The maximum number of authentication attempts has been reached.";
                  // Disconnect reason 11 comes from the application, sent before the exception
                  // ends the handshake.
                  this.sendError(11, errorMessage);

                   throw new SshException(1300,
                      "Could not authenticate client.");
               }
            }
         }
      }
   }

   @Override
   protected boolean isReadable()
   {
      return super.isReadable() && !this.closed;
   }

   private void sendAuthFailure(String methods[], boolean partialSuccess)
   {
      ItemRef blob = this.newPacket((byte) 51);
      blob.writeString(methods[0]);
      blob.writeBoolean(partialSuccess);
      this.send(blob);
   }

   /**
    * Clears messageBuffer so the handler can set banner text during the call. Non-empty text is
    * sent as a banner (type 53), with a newline added if missing. Example: "Welcome" is sent as
    * "Welcome\n".
    */
   private void sendAuthResult(String user, String service, String method,
		   					String password, boolean[] pass, boolean[] partial,
		   					String[] methods, String sigAlgorithm)
   {
      this.messageBuffer = "";

      this.delegateAuthentication(
         user, service, method, password, pass, partial, methods, sigAlgorithm);

      if (this.messageBuffer.length() > 0)
      {
         if (!this.messageBuffer.endsWith("\n"))
            this.messageBuffer += "\n";
         ItemRef result = this.newPacket((byte) 53);
         result.writeBytes(StringUtil.toUtf8Bytes(this.messageBuffer));
         result.writeString("us-en");
         this.messageBuffer = "";
         this.send(result);
      }
   }

   @Override
   protected boolean handlePacket(ItemRef request)
   {
      // Any state other than 4 sends the packet to the key-exchange handler.
      if (this.kexState != 4)
         return this.handleKexPacket(request);

      switch (this.getMessageType(request))
      {
         case 5:
            this.handleServiceRequest(request);
            break;

         case 80:
            this.handleGlobalRequest(request);
            break;

         default:
            return super.handlePacket(request);
      }

      return true;
   }

   private boolean handleKexPacket(ItemRef request)
   {
        if (this.kexState == 1)
        {
            // Drops one packet, once, while kexState is 1, unless its type is 2.
            if (this.ignoreFirstKex && this.getMessageType(request) != 2)
            {
                this.ignoreFirstKex = false;
                this.log("Drop the first key exchanging packet.");
                return true;
            }
        }

      // Allowed order: group exchange moves 1 to 2 on a request (30 or 34), then 2 to 3 on init
      // (32). Plain exchange moves 1 to 3 on 30. Any other order throws.
      if (SshAlgorithms.isGroupExchange(this.keyExchangeAlgorithm))
      {
         switch (this.getMessageType(request))
         {
            case 30:
               if (this.kexState != 1)
                  throw new SshException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST_OLD from client.");
               this.handleGroupExchangeRequest(request, true);
               this.kexState = 2;
               break;

            case 34:
               if (this.kexState != 1)
                  throw new SshException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST from client.");
               this.handleGroupExchangeRequest(request, false);
               this.kexState = 2;
               break;

            case 32:
               if (this.kexState != 2)
                  throw new SshException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_INIT from client.");
               this.handleDhKeyExchange(request);
               this.kexState = 3;
               break;

            default:
               return super.handlePacket(request);
         }
      }
      else
      {
         switch (this.getMessageType(request))
         {
            case 30:
               if (this.kexState != 1)
                  throw new SshException(13003, "Received unexpected message SSH_MSG_KEXDH_INIT from client.");
               this.log("Received Diffie-Hellman key exchange initialization request from client.");
               this.handleDhKeyExchange(request);
               this.kexState = 3;
               break;

            default:
               return super.handlePacket(request);
         }
      }

      return true;
   }

   protected void handleGlobalRequest(ItemRef request)
   {
      ItemRef response = null;
      String type = request.readString();
      boolean needReply = request.readBoolean();

      if (type.equals("tcpip-forward"))
      {
         String address = request.readString();
         // The port is passed in an array so the handler can replace it. The success reply carries
         // the value it leaves there.
         int port[] = new int[1];
         port[0] = (int)request.readInt();

         boolean accept[] = new boolean[1];
         accept[0] = false;

         this.requestPortForward(address, 1, port, accept);

         // A rejected forward falls through to the failure reply below.
         if (accept[0])
         {
            if (needReply)
            {
                  response = this.newPacket((byte) 81);
               response.writeInt(port[0]);
               this.send(response);
            }
            return;
         }
      }
      else if (type.equals("cancel-tcpip-forward"))
      {
         String address = request.readString();
         int port = (int)request.readInt();

         // A cancel always gets a success reply, whatever the handler did.
         this.cancelPortForward(address, port);

         if (needReply)
         {
            response = this.newPacket((byte) 81);
            this.send(response);
         }
         return;
      }

      // global request not supported
      if (needReply)
      {
            response = this.newPacket((byte) 82);
         this.send(response);
      }
   }

   @Override
   protected void writeChannelData(SshChannel channel,
                                   byte[] data, int offset, int length)
   {
      int totalWritten = 0;
      int remoteWritten = 0;

      while (totalWritten < length)
      {
         // Data is sent directly only while the remote window has room and nothing is queued. Once
         // data is pending, new data queues behind it, keeping the byte order.
         if (channel.getRemoteWindow() != 0L && !channel.hasPendingData())
         {
            // the remote window has room: send as much as it allows
            synchronized (this.connectionLock)
            {
               // consume returns how much may go now, bounded by the window and the max packet
               // size.
               remoteWritten = channel.consume(
                  length - totalWritten, this.getMaxPacket());

                this.sendChannelData(channel, data, totalWritten + offset, remoteWritten);
               totalWritten += remoteWritten;
            }
         }
         else
         {
            // we are not allowed to send data.
            // so append pending buffer to channel and exit
            synchronized (channel)
            {
               channel.appendData(data, totalWritten + offset,
                     length - totalWritten);

               // 134217728 bytes is 128 MiB of queued data. Reaching it disconnects the session.
               if (channel.getPendingSize() >= 134217728) {
                  String disconnectMessage = "Pending data has been reached the maximum window, disconnect the connection.";
                  sessionHandler.sendDisconnectMessage(sessionId, 11, disconnectMessage);
                  sendDisconnectMessage(1, disconnectMessage, "Info");
                  shutdown(false, false);
               }
            }
            return;
         }
      }
   }

   @Override
   public void sendDisconnect(int reason, String description)
   {
      this.sessionHandler.disconnect(this.sessionId, reason, description);
   }


   @Override
   public void notifyDisconnect(int reason, String description)
   {
      this.authenticated = false;
      // This is the one handler call that checks for null.
      if (this.sessionHandler != null)
         this.sessionHandler.notifyDisconnect(
            this.sessionId, reason, description);
   }

   protected void delegateAuthentication(String user, String service,
                               String method, String result,
                               boolean success[], boolean partial[], String[] methods, String sigAlgorithm)
   {
      this.sessionHandler.authenticate(this.sessionId,
         user, service, method, result, success, partial, methods, sigAlgorithm);
   }

   @Override
   protected void onChannelClosed(SshChannel channel)
   {
      this.sessionHandler.channelClosed(this.sessionId, channel);
   }

   @Override
   protected void onChannelOpened(SshChannel channel)
   {
      this.sessionHandler.channelOpened(this.sessionId, channel);
   }

   @Override
   protected void onChannelRequest(SshChannel channel, ItemRef blob)
   {
      this.sessionHandler.channelRequest(this.sessionId,
         channel.getChannelName(), blob.readBytes());
   }

   @Override
   protected void onChannelRequestWithReply(SshChannel channel,
                                            String typeName,
                                            ItemRef blob, boolean handled[])
   {
      this.sessionHandler.channelRequestWithReply(
         this.sessionId, channel.getChannelName(), typeName, blob.toByteArray(), handled);
   }

   @Override
   protected void onChannelRequestSimple(SshChannel channel,
                                         String typeName,
                                         ItemRef blob)
   {
      this.sessionHandler.channelRequestSimple(this.sessionId, channel.getChannelName(), typeName, blob.toByteArray());
   }

   @Override
   protected void notifyServiceAccepted(String serviceName)
   {
      this.sessionHandler.serviceAccepted(this.sessionId, serviceName);
   }

   @Override
   public void sendDisconnectMessage(int reason, String description, String lang)
   {
      this.sessionHandler.sendDisconnectMessage(
         this.sessionId, reason, description, lang);
   }

   @Override
   protected void onChannelEof(SshChannel channel)
   {
      this.sessionHandler.channelEof(this.sessionId, channel.getChannelName());
   }

   @Override
   protected void checkChannelAuthorization(String namedChannelId,
                                            String channelType,
                                            byte[] values,
                                            boolean[] allow)
   {
      this.sessionHandler.checkChannelAuthorization(
         this.sessionId, namedChannelId, channelType, values, allow);
   }

   @Override
   protected void onChannelCloseByName(SshChannel channel)
   {
      // The name is rebuilt as "sessionId.localId", the same form used when the channel was
      // opened.
      this.sessionHandler.channelCloseByName(this.sessionId,
         this.sessionId + "." + channel.getLocalId());
   }

   public void requestPortForward(String address, int type, int[] port, boolean[] accept)
   {
      this.sessionHandler.requestPortForward(this.sessionId, type, address, port, accept);
   }

   /**
    * Cancels a port forwarding request for the specified address and port.
    *
    * @param address The address to cancel forwarding for.
    * @param port The port to cancel forwarding for.
    */
   public void cancelPortForward(String address, int port)
   {
      this.sessionHandler.cancelPortForward(this.sessionId, address, port);
   }

   @Override
   public Object clone()
   {
      throw new SshException(702, "Clone is not supported by SSHConnection.");
   }
}
