package LorbeVel;

import java.io.IOException;

public class ManifestArchive extends ArchiveWriter2 {

  private byte[] magic;
  private String manifestText = "";

  /**
   * Four-byte signature set at construction.
   */
  private void initMagic() {
    magic = new byte[4];
    magic[0] = (byte) 0xFE;
    magic[1] = (byte) 0xCA;
    magic[2] = (byte) 0x00;
    magic[3] = (byte) 0x00;
  }

  /**
   * Constructs a new instance of the component
   */
  public ManifestArchive(Object file, Object decryption) {
    super(file, decryption);
    // Initialize magic
    initMagic();

    setEncoding("UTF-8");

    // Store reference to extended source interface:
    if (file instanceof ExtendedSource) {
      // The extended source reference is kept only when the file object supports that interface.
      extendedSource = (ExtendedSource) file;
    }

  }

  /**
   * The current manifest text.
   */
  public String getEncoding() {
    // Despite its name, this getter returns the manifest text, not the encoding.
    return manifestText;
  }

  /**
   * Sets the manifest text to the given string (used by /META-INF/MANIFEST.MF entries).
   * 
   * @param value
   *          The text that will be used for the manifest data.
   * @throws SshException
   *           Thrown if the component is busy
   */
  public void loadFileBytes(String value) throws SshException {
    // Raises error 125 while the component is in state 2.
    if (state == 2) {
      raiseError(125, "Component is busy.");
    }

	manifestText = decodeText(value);
  }

  @Override
  protected void addEntry() {
    entries.add(new DefaultStorage());
  }

  /**
   * Load archive contents from a file
   * 
   * @throws SshException
   *           Thrown if the component is busy
   */
  @Override
  public void loadManifest() throws SshException {
    super.loadManifest();
    manifestText = "";
    // See if this is a Manifest File
    for (int i = 0; i < entries.size(); i++) {
      String entryName = ((DefaultStorage) entries.elementAt(i)).getName().toUpperCase();
      if ((entryName.equals("META-INF/MANIFEST.MF") || entryName.equals("/META-INF/MANIFEST.MF"))) {
        manifestText = ((DefaultStorage) entries.elementAt(i)).getContent();
        break;
      }
    }
  }

  @Override
  protected void writeEntry(int i) throws SshException {
    // See if this is a Manifest entry
    String entryName = ((DefaultStorage) entries.elementAt(i)).getName().toUpperCase();
    // The stored manifest text replaces the entry only when it is non-empty and bypass is off;
    // otherwise the entry is written unchanged.
    if ((entryName.equals("META-INF/MANIFEST.MF") || entryName.equals("/META-INF/MANIFEST.MF"))
        && !manifestText.equals("") && !bypass) {
      try {
        writeManifestEntry(((DefaultStorage) entries.elementAt(i)).getContent(), manifestText, archive.getEntryOffset(i),
            archive.getEntry(i).getPathString(), i, ((DefaultStorage) entries.elementAt(i)).isEncrypted());
      } catch (IOException ex) {
        // An I/O failure for the manifest entry is reported without stopping the archive write.
        reportError(ex);
      }
    } else {
      super.writeEntry(i);
    }
  }

  /**
   * Resets any state stored for the component.
   * 
   * @throws SshException
   *           Thrown if the component is busy.
   */
  @Override
  public void reset() throws SshException {
    super.reset();

    // Void specific data
    loadFileBytes("");
    setEncoding("UTF-8");

  }

}
