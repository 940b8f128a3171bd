package LorbeVel;

import java.util.Vector;

/**
 * A WebSocket DATA FRAME (RFC-6455, Section 5.2).
 *
 */
class WebSocketFrame extends AddressBase {
  private static final byte[] EMPTY = new byte[0];
 
  // members:
  private int state = 0; //<- not-done
  private boolean fin = false;
  private boolean rsv1 = false,
      rsv2 = false,
      rsv3 = false;
  private int opcode = 0;
  private boolean masked = false;
  private long payloadLength = 0;
  private byte[] maskKey = EMPTY;
  private byte[] payload = EMPTY;
  private Vector children = new Vector();
  private int draft = 13; //<- default dataFrame encoding to [RFC6455] (draft version = 13)

  // constructor:
  public WebSocketFrame() {
  }

  /**
   * Splits the data into one frame plus continuation children of at most maxPayloadSize bytes
   * each; zero or negative means no limit. Example: length 10 with max 4 gives this frame 4 bytes
   * and children of 4 and 2 bytes.
   */
  public WebSocketFrame(int draft, int opCode, boolean isMasked, byte[] data, int offset, int length, int maxPayloadSize) {
    // save
    this.draft = draft;
    this.opcode = opCode;
    // Draft 0 ignores maxPayloadSize, masking and fragmentation: the whole range becomes one
    // payload.
    if (this.draft == 0) { // legacy framing
      // handle entire payload as a single frame:
      this.payload = ByteUtil.subArray(data, offset, length);
    }
    else { //[RFC6455]
      // the transfer may contain multiple frames:
      int len = (maxPayloadSize > 0) ? Math.min(length, maxPayloadSize) : length;

      // calculate the payload size for this frame:
      this.payload = ByteUtil.subArray(data, offset, len);
      this.payloadLength = len;

      // calculate new remaining data:
      offset += len;
      length -= len;

      // save
      this.masked = isMasked;
      // The key is generated here but applied only in encode, so the payload stays plain until
      // then.
      if(this.masked){
        //generate a random 32-bit masking key for payload:
        this.maskKey = CryptoUtil.randomBytes(4); 
      }

      // process remaining, if the opcode is not "0x0": the payload is fragmented and split over frames:
      if (this.opcode != 0x0) {
        // indicate: "this is the final fragment in a message":
        this.fin = (length <= 0);

        // process remaining data:
        WebSocketFrame ws = null;
        // Each child is built with opcode 0x0, so its own constructor never splits again and it
        // stays a single frame.
        while (length > 0) {
          // calculate the payload size for this frame:
          len = (maxPayloadSize > 0) ? Math.min(length, maxPayloadSize) : length;

          // create and add new frame:
          ws = new WebSocketFrame(this.draft, 0x0, this.masked, data, offset, len, maxPayloadSize);
          this.children.add(ws);

          // calculate new remaining data:
          offset += len;
          length -= len;
        }

        // cleanup: indicate: "this is the final fragment in a message":
        if (ws != null) {
          // Only the last continuation carries fin; when no children were made, fin was already
          // set true above.
          ws.fin = true;
        }
      }
    }
  }

  // methods:
  public void reset() {
    // Restores the parse state so the same instance can decode the next frame; draft is kept.
    this.state = 0;
    this.fin = false;
    this.rsv1 = false;
    this.rsv2 = false;
    this.rsv3 = false;
    this.opcode = 0;
    this.masked = false;
    this.payloadLength = 0;
    this.maskKey = EMPTY;
    this.payload = EMPTY;
    this.children.clear();
  }

  /**
   * Only the last child is cleared, matching getPayloadWithLastChild, which reads only this frame
   * and the last child.
   */
  public void clearPayload() {
    // clear the local frame payload:
    this.payload = EMPTY;

    // clear the last child frame, if any:
    int count = getChildCount();
    if (count > 0) {
      WebSocketFrame ws = getChild(count - 1);
      ws.clearPayload();
    }
  }

  /**
   * On a fragmented frame the fin bit belongs to the last fragment, so the flag goes there and not
   * on the head frame.
   */
  public void setFin(boolean fin) {
    // check if this frame is a fragment:
    if (this.children.size() > 0) {
      // set the flag on the last fragment:
      WebSocketFrame ws = (WebSocketFrame) this.children.elementAt(this.children.size() - 1);
      ws.fin = fin;
    }
    else {
      // set the flag on this frame:
      this.fin = fin;
    }
  }

  /**
   * In state 5 a fragmented message counts as complete once any payload is present, which lets
   * callers consume fragments before the final one arrives.
   */
  public boolean isComplete() {
    if (isDone()) {
      return true;
    }
    
    // the following section only applies in case of fragmented messages:
    if (this.state == 5) {
      // fragmented message, fin bit not yet read:
      if((this.payload != null) && (this.payload.length > 0)){
        // this frame already has payload:
        return true;
      }

      // no payload yet: check the last child frame:
      int count = getChildCount();
      if (count > 0) {
        // check the child frame:
        WebSocketFrame ws = getChild(count - 1);
        return ws.isComplete();
      }
    }

    return false;
  }

  public boolean isDone() {
    // State 6 means the frame and, for fragmented messages, its final continuation have been fully
    // read.
    return (this.state == 6);
  }

  public boolean isRsv1() {
    return this.rsv1;
  }

  public void setRsv1(boolean rsv1) {
    this.rsv1 = rsv1;
  }

  public int getOpcode() {
    return this.opcode;
  }

  public int getChildCount() {
    return this.children.size();
  }

  public WebSocketFrame getChild(int index) {
    return (WebSocketFrame) this.children.get(index);
  }

  /**
   * Concatenates this payload and every data child recursively, in order, giving the whole message.
   */
  public byte[] getFullPayload() {
    ByteBuffer2 b = new ByteBuffer2();
    
    // handle local payload:
    b.appendBytes(this.payload);
    
    // process child-frames (control frames between fragments are not part of the message):
    for (int i = 0; i < this.children.size(); i++) {
      WebSocketFrame ws = (WebSocketFrame) this.children.get(i);
      if (ws.opcode < 0x8) b.appendBytes(ws.getFullPayload());
    }
    
    // return results:
    return b.toByteArray();
  }

  public byte[] getPayloadWithLastChild() {
    // collect the payload of this frame and its last contained child frame:
    ByteBuffer2 b = new ByteBuffer2();
    b.appendBytes(this.payload);

    // if the frame has children, append the last child's payload (unless it is a control frame):
    int count = getChildCount();
    if ((count > 0) && (getChild(count - 1).opcode < 0x8)) {
      WebSocketFrame ws = getChild(count - 1);
      b.appendBytes(ws.getFullPayload());
    }
    return b.toByteArray();
  }

  private byte[] buildLegacyFrame() {
    // Opcode 8 in draft 0 becomes the fixed two-byte closing sequence instead of a framed payload.
    if (this.opcode == 8) {
      // use fixed close frame: 0xFF + 0x00:
      return new byte[] {(byte) 0xFF, 0};
    }

    ByteBuffer2 b = new ByteBuffer2();

    // create the frame type:
    b.appendByte((byte) 0x00);

    // get the text data:
    b.appendBytes(this.payload);
    
    // finalize the frame:
    b.appendByte((byte) 0xFF);
    
    // return results:
    return b.toByteArray();
  }

  /**
   * Masking XORs the payload array in place, so calling encode twice re-masks and gives the
   * unmasked bytes back.
   */
  public byte[] encode() { //[RFC6455], Section 5.2
    if (this.draft == 0) {
      return buildLegacyFrame();
    }

    // temp
    ByteBuffer2 b = new ByteBuffer2();
    
    // first byte contains fin + RSV1/2/3 + opcode:
    byte head = 0;
    // Bit layout of the first byte: fin 0x80, rsv1 0x40, rsv2 0x20, rsv3 0x10, opcode in the low 4
    // bits.
    head |= (this.fin ? (byte) 0x80 : (byte) 0x00);
    head |= (this.rsv1 ? (byte) 0x40 : (byte) 0x00);
    head |= (this.rsv2 ? (byte) 0x20 : (byte) 0x00);
    head |= (this.rsv3 ? (byte) 0x10 : (byte) 0x00);
    head |= (byte) (this.opcode & 0x0F);
    b.appendByte(head);

    // second byte masked + payload-length:
    byte sizeByte = 0; 
    byte[] extraSize = null;
    sizeByte |= (this.masked ? (byte) 0x80 : (byte) 0x00);
    // Length encoding: 0 to 125 fit in the 7 bits, 126 to 65535 use marker 126 plus 2 bytes,
    // larger values use marker 127 plus 8 bytes. Example: 300 becomes 126 followed by 0x01 0x2C.
    if (this.payloadLength > 65535) { // => uses 8 bytes (extended length)
      // indicate extended 8-byte format:
      sizeByte |= 127; //<- 01111111

      // generate the extra-size value:
      extraSize = new byte[8];
      writeLong(this.payloadLength, extraSize, 0, extraSize.length);
    }
    else if (this.payloadLength >= 126) { // => uses 2 bytes (extended length)
      // indicate extended 2-byte format:
      sizeByte |= 126; //<- 01111110

      // next 2-bytes contain the actual size:
      extraSize = new byte[2];
      writeLong(this.payloadLength, extraSize, 0, extraSize.length);
    }
    else { //125 or less
      // put the length in 7-bit format:
      sizeByte |= (byte) (this.payloadLength & 127);
    }
    b.appendByte(sizeByte);

    // extra size field:
    if (extraSize != null) {
      b.appendBytes(extraSize);
    }

    // do masking (if required):
    if (this.masked) {
      // put masking key:
      b.appendBytes(this.maskKey);

      // obfuscate the payload with the maskKey
      for (int i = 0; i < this.payload.length; i++) {
        // Each byte is XORed with key byte i mod 4, so the 4-byte key repeats over the payload.
        this.payload[i] ^= this.maskKey[i % 4];
      }
    }

    // put raw data:
    b.appendBytes(this.payload);

    // return results:
    return b.toByteArray();
  }

  /**
   * Returns the offset reached. If input runs short it returns early with state kept, and the next
   * call resumes at the same stage.
   */
  private int decodeLegacy(byte[] data, int offset) {
    // legacy (draft 0) framing:
    if (this.state == 0) {
      // require opcode:
      if (data.length - offset < 1) {
        return offset;
      }
      byte opcode = data[offset++];

      // set default values:
      this.fin = ((opcode & 0x80) == 0); //<- 10000000
      if ((this.fin && (opcode == 0x00)) ||
          (!this.fin && ((opcode & 0xFF) == 0xFF))) {
        // valid opcode: set values:
        this.opcode = 1;
        this.masked = false;

        // progress:
        this.state = (this.fin) ? 4 : 2;
      }
      else {
        // invalid packet!
        throw new ParseException(4003, "Invalid data packet.");
      }
    }

    if (this.state == 2) { //<- get the message length
      // get the next character:
      if (data.length - offset < 1) {
        return offset;
      }
      byte b = data[offset];
      
      // default length and parse length-value byte:
      this.payloadLength = 0;
      if (b == 0x00) {
        // a zero length byte after 0xFF is the legacy closing sequence:
        this.opcode = 8;
        this.state = 6;
        return offset + 1;
      }
      // The length is big-endian base-128: each byte adds 7 bits and a set high bit means another
      // byte follows. Example: 0x81 0x05 gives 1*128+5 = 133.
      if (b != 0x00) {
        // Reads through a separate index p so that, if the bytes end mid-length, offset stays on
        // the first length byte. The next call then rereads it from a reset payloadLength.
        int p = offset;
        do {
          // more data?
          if(p >= data.length){
            // Returns while still in state 2, with offset still on the first length byte.
            return offset;
          }

          // get next char:
          b = data[p++];
          this.payloadLength *= 0x80;
          this.payloadLength += (b & 0x7F);

          // the payload must fit into a single byte array:
          if (this.payloadLength > Integer.MAX_VALUE) {
            throw new ParseException(1009, "Invalid payload length.");
          }
          
        }
        while((b & 0x80) != 0); //<- 10000000
        
        // wrap up:
        offset = p;
      }

      // must be valid (else there would have been an exception):
      this.state = 4;
    }

    if (this.state == 4) {
      // Zero length, including frames taken from state 0, means scan for the 0xFF terminator
      // instead of counting bytes.
      if (this.payloadLength > 0) { //textframe with known payloadlength
        // wait for enough data:
        if (data.length - offset < this.payloadLength) {
          return offset;
        }

        // set the payload data:
        this.payload = ByteUtil.subArray(data, offset, (int) this.payloadLength);
        offset += (int) this.payloadLength;

        // done:
        this.state = 6;
      }
      else {
        // we don't know the text length: search for 0xFF:
        ByteBuffer2 b = new ByteBuffer2();
        // Earlier partial text from previous calls is kept, so the scan can span several input
        // buffers.
        b.appendBytes(this.payload); //<- include part-payloads!
        
        // search for 0xFF:
        while ((offset < data.length) && (this.state == 4)) {
          if ((data[offset] & 0xFF) != 0xFF) {
            b.appendByte(data[offset]);
          }
          else {
            // done:
            this.state = 6;
          }
          
          // next:
          offset++;
        }

        // set the text:
        this.payload = b.toByteArray();
        this.payloadLength = b.length();
      }
    }

    // return new offset:
    return offset;
  }

  /**
   * Resumable parser. States: 0 header byte, 1 length byte, 2 extended length, 3 mask key, 4
   * payload, 5 continuation children, 6 done. Returns the next unread offset, or 0 for null or
   * empty input.
   */
  public int decode(byte[] data, int offset) { //[RFC6455], Section 5.2
    if ((data != null) && (data.length > 0)) {
      if (this.draft == 0) {
        return decodeLegacy(data, offset);
      }

      if (this.state == 0) {
        // note: each 'if'-block is a stage in which the required information
        // is required: if there is not enough data in the buffer, we return
        // the offset where we are now and continue on the next call.

        // require opcode:
        if (data.length - offset < 1) {
          return offset;
        }
        byte b = data[offset++];

        // set the values:
        this.fin = getBit(b, 7); //<- 10000000
        this.rsv1 = getBit(b, 6); //<- 01000000
        this.rsv2 = getBit(b, 5); //<- 00100000
        this.rsv3 = getBit(b, 4); //<- 00010000
        this.opcode = (b & 0x0F); //<- 00001111

        // progress:
        this.state = 1;
      }

      if (this.state == 1) {
        // require 1 more byte: (masked size)
        if (data.length - offset < 1) {
          return offset;
        }
        byte b = data[offset++];

        // set values:
        this.masked = getBit(b, 7); //1000 0000
        this.payloadLength = (b & 127); //0111 1111

        // note: length is a 7-bit length descriptor. if it is 126,
        // then the length is a 2 byte value; if it is 127, then it is an 8-byte value.

        // progress:
        this.state = 2;
      }

      if (this.state == 2) {
        // if we get here, we are decoding an extended length descriptor.
        // note that the actual size may be 2 or 8 bytes:
        if (this.payloadLength >= 126) {
          // required size:
          int size = (this.payloadLength >= 127) ? 8 : 2;

          // wait for more data:
          if ((data.length - offset) < size) {
            return offset;
          }

          // read 'size' number of bytes:
          this.payloadLength = readLong(data, offset, size);

          // the payload must fit into a single byte array (a negative value
          // means the most significant bit was set, see Section 5.2):
          if ((this.payloadLength < 0) || (this.payloadLength > Integer.MAX_VALUE)) {
            throw new ParseException(1009, "Invalid payload length.");
          }

          // increase offset:
          offset += size;
        }

        // done: prepare next state (masked yes/no):
        if (this.masked) {
          // masked: next state (read masking key):
          this.state = 3;
        }
        else {
          // we are done: read payload:
          this.state = 4;
        }
      }

      if (this.state == 3) {
        if ((data.length - offset) >= 4) {
          this.maskKey = ByteUtil.subArray(data, offset, 4);
          offset += 4;
        }
        else {
          // not enough data:
          return offset;
        }

        // next:
        this.state = 4;
      }

      // note: the following block may be executed repeatedly until
      // enough payload data is available:
      if (this.state == 4) {
        // obtain the text (note: we have length!):

        // require sufficient payload:
        if ((data.length - offset) >= this.payloadLength) {
          // set the payload:
          this.payload = ByteUtil.subArray(data, offset, (int) this.payloadLength);
          // The cast is safe because payloadLength was checked to be at most Integer.MAX_VALUE.
          offset += this.payloadLength;
        }
        else {
          // not enough data:
          return offset;
        }

        // unmask the data (if necessary):
        if (this.masked) {
          // unmask the payload with the maskKey
          for (int i = 0; i < this.payload.length; i++) {
            this.payload[i] ^= this.maskKey[i % 4];
          }
        }
        
        // a non-final frame with an opcode other than 0x0 starts a fragmented
        // message: the continuation frames are collected as children.
        boolean catchContinuation = (!this.fin && (this.opcode != 0x0));

        // check if we need to catch fragmented data:
        if (catchContinuation) {
          // progress:
          this.state = 5;
        }
        else {
          // progress:
          this.state = 6;
        }
      }

      // handle fragmented data:
      if (this.state == 5) { //<- only possible if 'catchContinuation == true'!
        // check if we have a previous received fragment:
        WebSocketFrame ws = null;
        // Continuation frames are decoded by child instances; a new child starts when the previous
        // one is done.
        if (this.children.size() <= 0){
          // create and orchestrate a fragmented message: create a new frame:
          ws = new WebSocketFrame();
          this.children.add(ws);
        }
        else{
          // add the fragment:
          ws = (WebSocketFrame) this.children.get(this.children.size() - 1);
          // The child decodes with draft 13 by default, whatever this frame's draft is.
          if (ws.isDone()) {
            // new frame:
            ws = new WebSocketFrame();
            this.children.add(ws);
          }
        }

        // process the fragmented data:
        offset = ws.decode(data, offset);

        // check if we are done (a control frame may arrive between fragments and ends nothing):
        if (ws.isDone() && ws.fin && (ws.opcode == 0x0)) {
          // we are done!
          this.state = 6;
        }
      }

      // return updated read-position:
      return offset;
    }

    // no data:
    return 0;
  }

  /**
   * Returns an empty string for codes not listed.
   */
  public static String getCloseMessage(int code) {   
    // simple switch on code:
    switch (code) {
      case 1000:
        return "Normal Closure";
      case 1001:
        return "Going Away";
      case 1002:
        return "Protocol Error";
      case 1003:
        return "Unsupported Data";
      case 1005:
        return "No Status Received";
      case 1006:
        return "Abnormal Closure";
      case 1007:
        return "Invalid Frame Payload Data";
      case 1008:
        return "Policy Violation";
      case 1009:
        return "Message Too Big";
      case 1010:
        return "Mandatory Extension Missing";
      case 1011:
        return "Internal Server Error";
      case 1015:
        return "TLS Handshake Error";
      default:
        return "";
    }
  }

  /**
   * The body is a 2-byte status code followed by the reason bytes. With -1 as maxPayloadSize the
   * frame is never split. clientMode decides masking.
   */
  public static WebSocketFrame createCloseFrame(int draft, int closeCode, String closeReason, boolean clientMode) {
    // generate payload:
    ByteBuffer2 b = new ByteBuffer2();

    // the first two bytes of the body hold the status code:
    byte[] t = new byte[2];
    writeLong(closeCode, t, 0, t.length);
    b.appendBytes(t);

    // put status reason:
    b.appendBytes(ByteUtil.stringToBytes(closeReason));

    // construct frame:
    return new WebSocketFrame(draft, 0x08, clientMode, b.toByteArray(), 0, b.length(), -1);
  }

  // class-methods:
  public static void writeLong(long value, byte[] buffer, int offset, int bytes) {
    ByteUtil.putLong(value, buffer, offset, bytes);
  }

  public static long readLong(byte[] data, int offset, int size) {
    return ByteUtil.getLong(data, offset, size);
  }

  private static boolean getBit(byte b, int offset) {
    byte flag = (byte) (1 << offset);
    return ((b & flag) != 0);
  }

  /**
   * The check is a round trip: bytes that do not survive decode and re-encode unchanged count as
   * invalid.
   */
  public static boolean isValidUtf8(byte[] utf8Input, int offset, int byteCount) { //[RFC6455], Section 5.6
    // decode and re-encode the bytes, then compare with the input:
    return ByteBuffer2.regionEquals(utf8Input, offset, ByteUtil.stringToBytes(
        ByteUtil.bytesToString(utf8Input, offset, byteCount)), 0, byteCount);
  }
}
