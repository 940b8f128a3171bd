package LorbeVel;

class PreferredAeadSuites
  extends TypedValue2
{
  public PreferredAeadSuites() {
    setTypeWithFlag(39, 4, false);
    this.indent = 3;
  }


  
  @Override
  public String toString() {
    super.toString();
    byte[] data = asBytes();
    int size = data.length;
    
    // Each suite takes two bytes.
    if (size % 2 != 0) {
      
      this.description.append("\r\n\t\t\tInvalid data: ");
      
      PgpUtil.appendHex(data, size, this.description);
    } else {
      
      this.description.append("\r\n\t\t\tPreferred AEAD cipher suites: ");

      
      this.description.append(PgpUtil.aeadSuitesText(data));
    } 
    
    return this.description.asString();
  }
}
