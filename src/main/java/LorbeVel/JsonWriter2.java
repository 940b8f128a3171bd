package LorbeVel;

/**
 * Builds JSON text in order; needComma records whether the next element needs a leading comma.
 */
public class JsonWriter2
{
  private boolean needComma = false;
  private StringBuffer buffer = new StringBuffer();
  
  public JsonWriter2 beginObject()
  {
    writeSeparator();
    this.buffer.append('{');
    this.needComma = false;
    return this;
  }
  
  public JsonWriter2 endObject()
  {
    // Closers never write a separator, and set needComma so a following sibling is
    // comma-separated.
    this.buffer.append('}');
    this.needComma = true;
    return this;
  }
  
  public JsonWriter2 beginArray()
  {
    writeSeparator();
    this.buffer.append('[');
    this.needComma = false;
    return this;
  }
  
  public JsonWriter2 endArray()
  {
    this.buffer.append(']');
    this.needComma = true;
    return this;
  }
  
  public JsonWriter2 writeValue(String value)
  {
    return writeValue(value, true);
  }
  
  public JsonWriter2 writeValue(String value, boolean quoted)
  {
    writeSeparator();
    return appendValue(value, quoted);
  }
  
  public JsonWriter2 writeKey(String key)
  {
    writeSeparator();
    this.buffer.append(StringUtils.quoteJson(key));
    this.buffer.append(':');
    return this;
  }
  
  public JsonWriter2 writeProperty(String key, String value)
  {
    return writeProperty(key, value, true);
  }
  
  public JsonWriter2 writeProperty(String key, String value, boolean quoted)
  {
    // appendValue skips the separator, so the value follows the colon directly.
    return writeKey(key).appendValue(value, quoted);
  }
  
  public JsonWriter2 appendValue(String value, boolean quoted)
  {
    if (value == null) {
      this.buffer.append("null");
    } else {
      // With quoted false the value is written as is, so it must already be valid JSON.
      this.buffer.append(quoted ? quote(value) : value);
    }
    this.needComma = true;
    return this;
  }
  
  public JsonWriter2 writeRaw(String raw)
  {
    writeSeparator();
    this.buffer.append(raw);
    this.needComma = true;
    return this;
  }
  
  public JsonWriter2 writeSeparator()
  {
    if (this.needComma) {
      this.buffer.append(',');
    }
    this.needComma = false;
    return this;
  }
  
  public JsonWriter2 reset()
  {
    this.needComma = false;
    this.buffer.setLength(0);
    return this;
  }
  
  @Override
  public String toString()
  {
    return this.buffer.toString();
  }
  
  private static String quote(String value)
  {
    if (value == null) {
      return "null";
    }
    // An empty string is written as "" directly.
    return value.length() > 0 ? StringUtils.quoteJson(value) : "\"\"";
  }
}
