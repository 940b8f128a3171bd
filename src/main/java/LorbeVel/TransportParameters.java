package LorbeVel;

/**
 * Transport parameter values. The field defaults are the ones this side advertises, and decode
 * resets the numeric limits to 0 before reading.
 */
class TransportParameters
{
  public byte[] originalDcid = ByteConstants.EMPTY;

  public int maxIdleTimeout = 30000;

  public byte[] statelessResetToken = ByteConstants.EMPTY;

  public int maxUdpPayloadSize = 1252;

  public int initialMaxData = 786432;

  public int initialMaxStreamDataBidiLocal = 524288;

  public int initialMaxStreamDataBidiRemote = 524288;

  public int initialMaxStreamDataUni = 524288;

  public int initialMaxStreamsBidi = 100;

  public int initialMaxStreamsUni = 100;

  public int ackDelayExponent = 3;

  public int maxAckDelay = 26;

  public boolean disableActiveMigration = false;

  public int spareInt = 0;

  public int activeConnectionIdLimit = 4;

  public byte[] initialSourceConnectionId = ByteConstants.EMPTY;

  public byte[] retrySourceConnectionId = ByteConstants.EMPTY;

  public long versionInformation = -1L;

  public long[] otherVersions = new long[0];

  public byte[] encode()
  {
    VarLengthIntBuffer buffer = new VarLengthIntBuffer();

    // A random reserved parameter ID of the form 27+31*N is sent first with 0 to 15 random bytes,
    // so peers learn to ignore unknown IDs. For example, N=2 gives ID 89.
    int last = 27 + 31 * MiscUtil.randomInt(100);

    int lastLen = MiscUtil.randomInt(16);
    buffer.writeVarInt(last);
    buffer.writeVarInt(lastLen);
    buffer.writeBytes(RandomBytes.next(lastLen));

    buffer.writePair(5L, this.initialMaxStreamDataBidiLocal);
    buffer.writePair(6L, this.initialMaxStreamDataBidiRemote);
    buffer.writePair(7L, this.initialMaxStreamDataUni);
    buffer.writePair(4L, this.initialMaxData);
    buffer.writePair(8L, this.initialMaxStreamsBidi);
    buffer.writePair(9L, this.initialMaxStreamsUni);
    buffer.writePair(1L, this.maxIdleTimeout);
    buffer.writePair(3L, this.maxUdpPayloadSize);

    // max_ack_delay is sent only when it differs from 25, which is the value a receiver assumes
    // when the parameter is absent. The field default of 26 means it is normally sent.
    if (this.maxAckDelay != 25)
      buffer.writePair(11L, this.maxAckDelay);
    if (this.ackDelayExponent != 3)
      buffer.writePair(10L, this.ackDelayExponent);
    if (this.disableActiveMigration) {
      buffer.writeVarInt(12L);
      buffer.writeVarInt(0L);
    }

    // The reset token is sent only when it is exactly 16 bytes, and any other length is silently
    // omitted.
    if (this.statelessResetToken.length == 16) {
      buffer.writeVarInt(2L);
      buffer.writeVarInt(16L);
      buffer.writeBytes(this.statelessResetToken);
    }

    if (this.originalDcid.length > 0) {
      buffer.writeVarInt(0L);
      buffer.writeLengthPrefixedBytes(this.originalDcid);
    }

    buffer.writePair(14L, this.activeConnectionIdLimit);

    if (this.initialSourceConnectionId.length > 0) {
      buffer.writeVarInt(15L);
      buffer.writeLengthPrefixedBytes(this.initialSourceConnectionId);
    }

    // The length is 4 bytes for the chosen version plus 4 for each other version. For example, 3
    // other versions gives 16 bytes.
    if ((this.versionInformation > 0L) && (this.otherVersions.length > 1)) {
      buffer.writeVarInt(17L);
      buffer.writeVarInt(4 * this.otherVersions.length + 4);
      buffer.writeInt32(this.versionInformation);
      for (int i = 0; i < this.otherVersions.length; i++) {
        buffer.writeInt32(this.otherVersions[i]);
      }

    }

    return buffer.toByteArray();
  }

  public void decode(byte[] data)
  {
    VarLengthIntBuffer buffer = new VarLengthIntBuffer(data);
    int length = 0;

    this.maxIdleTimeout = 0;
    // When the peer omits a parameter, the defaults are 65527 for payload size and 0 for the
    // flow-control and stream limits. Fields missing from this list keep their prior values.
    this.maxUdpPayloadSize = 65527;
    this.initialMaxData = 0;
    this.initialMaxStreamDataBidiLocal = 0;
    this.initialMaxStreamDataBidiRemote = 0;
    this.initialMaxStreamDataUni = 0;
    this.initialMaxStreamsBidi = 0;
    this.initialMaxStreamsUni = 0;
    this.activeConnectionIdLimit = 0;

    while (buffer.remaining() > 0) {
      // IDs are narrowed to int, and IDs not listed here, including retry_source_connection_id,
      // are skipped by their length prefix.
      int type = (int)buffer.readVarIntValue();
      switch (type) {
      case 0:
        this.originalDcid = buffer.readBytes((int)buffer.readVarIntValue());
        break;
      case 1:
        this.maxIdleTimeout = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 2:
        this.statelessResetToken = buffer.readBytes((int)buffer.readVarIntValue());
        break;
      case 3:
        this.maxUdpPayloadSize = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 4:
        this.initialMaxData = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 5:
        this.initialMaxStreamDataBidiLocal = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 6:
        this.initialMaxStreamDataBidiRemote = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 7:
        this.initialMaxStreamDataUni = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 8:
        this.initialMaxStreamsBidi = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 9:
        this.initialMaxStreamsUni = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 10:
        this.ackDelayExponent = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 11:
        this.maxAckDelay = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 12:
        // disable_active_migration must have zero length, and any other length throws
        // ParseException.
        if (buffer.readVarIntValue() != 0L) {
          throw new ParseException(-1, "wrong length for disable_active_migration");
        }

        this.disableActiveMigration = true;
        break;
      case 13:
        length = (int)buffer.readVarIntValue();
        buffer.readBytes(length);
        break;
      case 14:
        this.activeConnectionIdLimit = (int)buffer.readLengthPrefixedVarInt();
        break;
      case 17:
        length = (int)buffer.readVarIntValue();
        VarLengthIntBuffer buf = new VarLengthIntBuffer(buffer.readBytes(length));
        this.versionInformation = buf.readInt32();
        // Trailing bytes that do not fill a whole 4-byte version are ignored.
        this.otherVersions = new long[buf.remaining() / 4];
        for (int i = 0; i < this.otherVersions.length; i++) {
          this.otherVersions[i] = buf.readInt32();
        }

        break;
      default:
        length = (int)buffer.readVarIntValue();
        buffer.readBytes(length);
      }
    }
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();

    builder.append("original_destination_connection_id(").append(MiscUtil.toHex(this.originalDcid)).append(") ");
    builder.append("max_idle_timeout(").append(this.maxIdleTimeout).append(") ");
    builder.append("stateless_reset_token(").append(MiscUtil.toHex(this.statelessResetToken)).append(") ");
    builder.append("max_udp_payload_size(").append(this.maxUdpPayloadSize).append(") ");
    builder.append("initial_max_data(").append(this.initialMaxData).append(") ");

    builder.append("initial_max_stream_data_bidi_local(").append(this.initialMaxStreamDataBidiLocal).append(") ");

    builder.append("initial_max_stream_data_bidi_remote(").append(this.initialMaxStreamDataBidiRemote).append(") ");

    builder.append("initial_max_stream_data_uni(").append(this.initialMaxStreamDataUni).append(") ");

    builder.append("initial_max_streams_bidi(").append(this.initialMaxStreamsBidi).append(") ");

    builder.append("initial_max_streams_uni(").append(this.initialMaxStreamsUni).append(") ");
    builder.append("ack_delay_exponent(").append(this.ackDelayExponent).append(") ");
    builder.append("max_ack_delay(").append(this.maxAckDelay).append(") ");
    builder.append("disable_active_migration(").append(this.disableActiveMigration).append(") ");
    builder.append("preferred_address(...) ");

    builder.append("active_connection_id_limit(").append(this.activeConnectionIdLimit).append(") ");

    builder.append("initial_source_connection_id(").append(MiscUtil.toHex(this.initialSourceConnectionId)).append(") ");

    builder.append("retry_source_connection_id(").append(MiscUtil.toHex(this.retrySourceConnectionId)).append(") ");
    builder.append("version_information(").append(this.versionInformation).append(", ").append(MiscUtil.formatArray(this.otherVersions)).append(")");
    return builder.toString();
  }
}
