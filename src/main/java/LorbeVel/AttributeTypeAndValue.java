package LorbeVel;

/**
 * One attribute of a distinguished name: an OID type and a string value. After decode the value is
 * held in quoted form.
 */
class AttributeTypeAndValue
{
  private int tag = 0;
  public String type = "";
  public String value = "";
  public byte[] encoded = null;
  
  public void decode(DerReader decoder)
  {
    decoder.enterSequence();
    
    this.type = decoder.readOid();
    // The mark is set before the tag is read, so encoded holds the raw tag, length and value bytes
    // of this element.
    decoder.mark();
    
    this.tag = decoder.readTag();
    switch (this.tag)
    {
    case 12: 
      this.value = decoder.readUtf8String();
      break;
    case 19: 
      this.value = decoder.readString();
      break;
    case 22: 
      this.value = decoder.readIa5String();
      break;
    case 20: 
      this.value = decoder.readT61String();
      break;
    case 30: 
      this.value = decoder.readBmpString();
      break;
    case 4: 
      this.value = decoder.readString();
      break;
    default: 
      this.value = decoder.readString();
    }
    this.encoded = decoder.getMarkedBytes();
    
    // Quoting comes after encoded is captured, so encoded keeps the raw bytes while value and
    // equals use the quoted text.
    this.value = quoteValue(this.value);
    
    decoder.exitSequence();
  }
  
  public void encode(DerEncoder encoder)
  {
    // Strips the quotes added by quoteValue, so the plain text is written.
    String newValue = unquoteValue(this.value);
    // A tag of 0 means nothing was decoded, so a string type is chosen from the type and the
    // content.
    if (this.tag == 0) {
      this.tag = tagFor(findKeyword(this.type), newValue);
    }
    
    encoder.beginSequence();
    
    encoder.writeOid(findKeyword(this.type));
    if (this.tag == 12) {
      encoder.writeUtf8String(newValue);
    } else if (this.tag == 19) {
      encoder.writePrintableString(newValue);
    } else if (this.tag == 4) {
      encoder.writeOctetString(newValue);
    } else if (this.tag == 22) {
      encoder.writeIa5String(newValue);
    } else if (this.tag == 20) {
      encoder.writeT61String(newValue);
    } else if (this.tag == 30) {
      encoder.writeBmpString(newValue);
    } else {
      // decode accepts any tag through its default branch, but only these six can be written back.
      throw new SshException(445, "CAsnAttributeTypeAndValue: unsupported tag value '" + this.tag + "'");
    }
    encoder.endSequence();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof AttributeTypeAndValue)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    AttributeTypeAndValue other = (AttributeTypeAndValue)obj;
    // The tag is compared too, so the same text under two string types is unequal.
    if ((this.tag != other.tag) || (!this.type.equals(other.type))) {
      return false;
    }
    if (!this.value.equals(other.value)) {
      return false;
    }
    return true;
  }
  
  public static int tagFor(String oid, String val)
  {
    // These four OIDs always get tag 22, whatever the value holds.
    if ((oid.equals("1.2.840.113549.1.9.1")) || (oid.equals("0.9.2342.19200300.100.1.25")) || (oid.equals("0.9.2342.19200300.100.1.3")) || (oid.equals("1.2.840.113549.1.9.2"))) {
      return 22;
    }
    if (DerEncoder.isPrintable(val)) {
      return 19;
    }
    return 12;
  }
  
  public static String quoteValue(String value)
  {
    String result = value;
    // Example: a,b becomes "a,b", and say "hi" becomes "say \"hi\"".
    if ((result.contains(",")) || (result.contains("+")) || (result.contains("=")) || (result.contains("#")) || (result.contains("<")) || (result.contains(">")) || (result.contains("\"")) || (result.startsWith(" ")) || (result.endsWith(" ")))
    {
      if (result.contains("\"")) {
        result = result.replace("\"", "\\\"");
      }
      result = "\"" + result + "\"";
    }
    return result;
  }
  
  public static String unquoteValue(String value)
  {
    String result = value;
    if ((result.startsWith("\"")) && (result.endsWith("\"")))
    {
      result = StringUtil.substring(result, 1, result.length() - 1);
      if (result.contains("\\\"")) {
        result = result.replace("\\\"", "\"");
      }
    }
    return result;
  }
  
  public static String findKeyword(String oidValue)
  {
    // Reverse lookup: returns the keyword whose OID matches, ignoring case. When nothing matches,
    // the input is returned unchanged.
    ElementIterator iter = CommonUtil.keyIterator(Asn1Element.keywordOids);
    while (iter.moveNext())
    {
      String keyword = (String)iter.getCurrent();
      String k = (String)CommonUtil.mapGet(Asn1Element.keywordOids, keyword);
      if (StringUtil.equalsIgnoreCase(oidValue, k)) {
        return keyword;
      }
    }
    return oidValue;
  }
}
