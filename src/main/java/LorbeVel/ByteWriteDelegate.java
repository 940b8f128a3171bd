package LorbeVel;

final class ByteWriteDelegate extends AbstractDelegate
  {
  private byte[] data;
  private PacketWriter sink;

  public ByteWriteDelegate(byte[] value,PacketWriter target)
    {
    super(null);
    data = value;
    sink = target;
    }

  @Override
  public void execute() throws RuntimeException
    {
    // Null or empty data writes nothing to the sink.
    if (data == null || data.length == 0)
      {
      return;
      }
    else
      {
      sink.write(data, 0, data.length);
      }
    }

  @Override
  public long getRowCount()
    {
    // -1 means the size is not known in advance.
    return -1;
    }
  }
