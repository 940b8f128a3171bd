package LorbeVel;

public abstract class AbstractRnifHeader extends XmlResponseReader {
  private String name = "";
  private int version = 1;
  
  protected String content = "";
  protected boolean dirty = false;

  protected abstract void parse() throws SshException;
  
  public AbstractRnifHeader(Object owner, String name) {
    super(null, owner);
    this.name = name;
  }

  
  protected int getVersion() throws SshException {
    checkVersion();
    return this.version;
  }

  
  private void checkVersion() throws SshException {
    // Only versions 0 and 1 are accepted; any other value throws error 3004.
    if (this.version < 0 || this.version >= 2) {
      throw new SshException(3004, "Invalid RNIF version value.");
    }
  }

  
  public void setAndParse(String s, boolean validate) throws SshException {
    // Every step of reloading runs under the lock, so readers never see content half replaced.
    synchronized (this.lock) {
      
      resetState();
      setLoading(true);

      
      this.content = s;
      load(s);
      // parse runs only after load, so subclasses read fields from the new content.
      parse();

      
      if (validate) {
        super.validate();
      }

      
      // A freshly loaded header counts as unchanged until writeText is called.
      this.dirty = false;
    } 
  }

  
  protected boolean fetchField(String name, boolean required) throws SshException {
    synchronized (this.lock) {
      if (hasField(name)) {
        
        readField(name);

        
        return true;
      } 
      
      if (required) {
        
        StringBuffer sb = new StringBuffer(this.name);
        sb.append(" header is missing the required field ");
        sb.append('"').append(name).append('"').append('.');
        // Error 3007 names both this header and the missing field.
        throw new SshException(3007, sb.toString());
      } 

      
      return false;
    } 
  }
  
  protected void writeField(TextBuffer3 txt, String name, boolean required) throws SshException {
    // An optional field that is absent writes an empty string.
    txt.setText((fetchField(name, required) ? fieldValue() : ""));
  }
  
  protected void writeFieldChecked(TextBuffer3 txt, String name, String checkName, boolean required) throws SshException {
    writeField(txt, name, required);
    
    // checkName must be present in the header; if it is absent, this throws even after the value
    // has been written.
    fetchField(checkName, true);
  }
  
  /** Moves to the node at path, relative to the current one. */
  protected void navigateTo(String path) {
    readField(path);
  }

  /** Counts the header as unchanged. */
  protected void markClean() {
    this.dirty = false;
  }

  protected void writeText(TextBuffer3 txt, String s) { txt.setText(s);

    
    this.dirty = true; }


  
  protected void writeYesNo(TextBuffer3 txt, boolean flag) {
    writeText(txt, (flag ? "Yes" : "No"));
  }
}
