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
      
      this.text.append("\r\n\t\t\tInvalid data: ");
      
      ExtensionText.appendBytes(data, size, this.text);
    } else {
      
      this.text.append("\r\n\t\t\tPreferred AEAD cipher suites: ");

      
      this.text.append(ExtensionText.describeValues(39, data));
    } 
    
    return this.text.asString();
  }
}
