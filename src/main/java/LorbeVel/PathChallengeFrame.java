package LorbeVel;

/**
 * A class to represent a QUIC PATH CHALLENGE frame.
 */
class PathChallengeFrame extends QuicFrame {

  public byte[] challengeData;

  public PathChallengeFrame() {
    // 26 is the PATH_CHALLENGE frame type
    this.frameType = 26;
  }

  @Override
  public void read(VarLengthIntBuffer buffer)
  {
    // PATH_CHALLENGE data is always 8 bytes.
    challengeData = buffer.readBytes(8);
  }

  @Override
  public void write(VarLengthIntBuffer buffer)
  {
    // The frame type goes first, then the data with no length prefix, so challengeData must be
    // exactly 8 bytes for read to read it back.
    buffer.writeVarInt(26);
    buffer.writeBytes(challengeData);
  }

  @Override
  public String toString()
  {
    return "PATH_CHALLENGE: (Data: " + ByteUtils.toHex(challengeData) + ")";
  }
}
