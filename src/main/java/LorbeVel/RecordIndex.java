package LorbeVel;

import java.util.Vector;

class RecordIndex
{
  public int version = 0;
  public int columnCount = 0;
  public Vector records = new Vector();

  public TextBuffer3 dataBuffer = new TextBuffer3();
  public TextBuffer3 nameBuffer = new TextBuffer3();
  public TextBuffer3 valueBuffer = new TextBuffer3();
  public TextBuffer3 pathBuffer = new TextBuffer3();

  public RecordIndex()
  {
  }

  /**
   * Decodes dataBuffer as a version and a column count, then reads records until the data runs
   * out.
   */
  public void load()
  {
    byte [] data = CertUtil.decode(dataBuffer.getBuffer());
    SshPacket buffer = new SshPacket(data);

    version = buffer.readInt();
    columnCount = buffer.readInt();

    while (buffer.remaining() > 0)
    {
      PacketHeader packetHeader = new PacketHeader();
      packetHeader.read(columnCount, buffer);
      records.add(packetHeader);
    }
  }

  /**
   * Candidates must match miniHash; with several, they are narrowed by filterValue and then by
   * extra. The first survivor fills the name, value and path buffers. Example: lookup entries a
   * and b give the path "a/b".
   */
  public boolean find(int miniHash, String filterValue, int extra)
  {
    if (dataBuffer.length() > 0)
    {
      Vector matches = new Vector();

      for (int ii = 0; ii < records.size(); ii++)
      {
        PacketHeader entry = (PacketHeader)records.get(ii);

        if (miniHash == entry.revision)
        {
          matches.add(Integer.valueOf(ii));
        }
      }

      if (matches.size() > 1 && !StringUtil.isEmpty(filterValue))
      {
        // Walks backward so removals do not shift unvisited indices. Narrowing stops when one
        // candidate remains, so the last is never removed.
        for (int ii = matches.size() - 1; ii >= 0 && matches.size() > 1; ii--)
        {
          PacketHeader entry = (PacketHeader)records.get((Integer)matches.get(ii));

          if (!entry.stringTable.matches(filterValue))
          {
            matches.removeElementAt(ii);
          }
        }
      }

      if (matches.size() > 1 && extra > 0)
      {
        for (int ii = matches.size() - 1; ii >= 0 && matches.size() > 1; ii--)
        {
          PacketHeader entry = (PacketHeader)records.get((Integer)matches.get(ii));

          // extraSize is used when positive; otherwise kind is used.
          int sourceExtra = entry.extraSize > 0 ? entry.extraSize : entry.kind;

          if (sourceExtra <= 0 || sourceExtra != extra)
          {
            matches.removeElementAt(ii);
          }
        }
      }

      if (matches.size() > 0)
      {
        PacketHeader entry = (PacketHeader)records.get((Integer)matches.get(0));
        nameBuffer.set(entry.blobTable.getBuffer(), entry.blobTable.length());
        valueBuffer.copyFrom(entry.stringTable);
        pathBuffer.clear();

        for (int ii = 0; ii < entry.count; ii++)
        {
          if (ii != 0)
          {
            pathBuffer.append("/");

          }

          pathBuffer.append(entry.lookupTable.get(ii));
        }

        return true;
      }
    }

    return false;
  }

  public void reset()
  {
    version = 0;
    columnCount = 0;
    records.clear();
    dataBuffer.clear();
    nameBuffer.clear();
    valueBuffer.clear();
    pathBuffer.clear();
  }
}
