package LorbeVel;

/**
 * Takes a header of names separated by spaces or semicolons, then matches a value line against it
 * by position.
 */
class FileMetadataParser
{
  private String[] names = null;
  private String rawHeader = null;
  private boolean parsed = false;
  private long fileSize = 0L;
  private String fileTime = "";
  private String fileName = "";

  FileMetadataParser(String raw)
  {
    setRawHeader(raw);
  }

  public String getRawHeader()
  {
    return this.rawHeader;
  }

  public void setRawHeader(String header) {
    java.util.Vector list = new java.util.Vector();
    java.util.StringTokenizer rst = new java.util.StringTokenizer(header, " ;");

    while (rst.hasMoreTokens()) {
      list.add(rst.nextToken().trim());
    }

    this.names = (String[])list.toArray(new String[0]);
    this.rawHeader = header;
  }

  public boolean isParsed()
  {
    return this.parsed;
  }

  public long getFileSize()
  {
    return this.fileSize;
  }

  public String getFileTime()
  {
    return this.fileTime;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void parseValues(String header)
  {
    java.util.StringTokenizer rst = new java.util.StringTokenizer(header, " ;");
    // Extra tokens beyond the name count are ignored. Missing tokens leave the earlier values
    // unchanged.
    for (int i = 0; i < this.names.length; i++)
    {
      if (!rst.hasMoreTokens())
        break;
      String token = rst.nextToken();
      String name = this.names[i];
      if (name.equalsIgnoreCase("filename"))
        this.fileName = token;
      else if (name.equalsIgnoreCase("filetime"))
      {
        // Repeated filetime names are joined with spaces, so "filetime filetime" with "12:00 PM"
        // gives "12:00 PM". Calling this again appends to the earlier time.
        if (this.fileTime.length() > 0)
          this.fileTime += " ";
        this.fileTime += token;
      }
      else if (name.equalsIgnoreCase("filesize"))
        this.fileSize = Long.parseLong(token);
    }
    this.parsed = true;
  }
}
