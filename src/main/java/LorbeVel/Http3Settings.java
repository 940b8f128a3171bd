package LorbeVel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP/3 SETTINGS frame (type 4): pairs of setting identifier and value, both variable length
 * integers.
 */
class Http3Settings extends BinaryBlock {
  private final LinkedHashMap<Long, Long> settings = new LinkedHashMap<Long, Long>();

  public Http3Settings() {
    timestamp = 4;
  }

  /** The value of the setting, or defaultValue where the peer sent none. */
  public long getSetting(long id, long defaultValue) {
    Long value = settings.get(id);
    return value != null ? value : defaultValue;
  }

  public void setSetting(long id, long value) {
    settings.put(id, value);
  }

  @Override
  protected void onBeforeWrite() {
    VarLengthIntBuffer buffer = new VarLengthIntBuffer();
    for (Map.Entry<Long, Long> e : settings.entrySet()) {
      buffer.writeVarInt(e.getKey());
      buffer.writeVarInt(e.getValue());
    }
    setDataSafe(buffer.toBytes());
  }

  @Override
  protected void onDataLoaded() {
    settings.clear();
    VarLengthIntBuffer buffer = new VarLengthIntBuffer(data);
    while (buffer.remaining() > 0) {
      long id = buffer.readVarIntValue();
      settings.put(id, buffer.readVarIntValue());
    }
  }

  @Override
  public String toString() {
    return "[Http3.Settings] Length(" + data.length + "), Settings(" + settings + ")";
  }
}
