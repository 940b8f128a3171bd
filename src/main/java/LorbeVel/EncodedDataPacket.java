package LorbeVel;

/**
 * Sends the encoded fields packet of a parameter list.
 */
final class EncodedDataPacket extends AbstractDelegate {
  private final ParameterList parameters;

  public EncodedDataPacket(TaskContext owner, ParameterList parameters) {
    super(owner);
    this.parameters = parameters;
  }

  @Override
  public void execute() throws RuntimeException {
    byte[] packet = new byte[0];
    try {
      packet = PacketCodec.fieldsPacket((byte) 1, parameters,
          false, owner.getCharset(), 2);
    } catch (Exception exception) {
      throw new RuntimeException(ErrorFormat.format(exception), exception);
    }
    // The packet is written only after encoding succeeds; encoding failures surface as
    // RuntimeException carrying the cause.
    owner.getOutput().write(packet, 0, packet.length);
  }

  @Override
  public long getRowCount() {
    // Reports the number of parameters, not the packet length in bytes.
    return parameters.size();
  }
}
