package LorbeVel;

/**
 * Accessors map to numbered fields 0 to 5 of the underlying block; getters fall back to false or 0
 * when a field is absent.
 */
class SettingsBlock extends BaseStats {
  public SettingsBlock() {
    setFlagThree(longToBoolean(21L));
    setCapacity(192);
    setFlagFive(true);
  }

  public boolean getThirdFlag() {
    return asBoolean(getField(3), false);
  }

  public void setFlagThree(boolean value) {
    setField(encodeBoolean(value), 3);
  }

  public void setFlagFive(boolean value) {
    setField(encodeBoolean(value), 5);
  }

  public ModifiedOutcome getNestedBlock() {
    ModifiedOutcome nested = new ModifiedOutcome();
    nested.load(getField(4));
    return nested;
  }

  public void setBlock(ModifiedOutcome block) {
    setField(block, 4);
  }

  public long getFirstLong() {
    return asLong(getField(1), 0L);
  }

  public void setLong(long value) {
    setField(encodeLong(value), 1);
  }

  public long getSecondLong() {
    return asLong(getField(2), 0L);
  }

  /**
   * Reports whether field 2 is present at all, not the value stored in it.
   */
  public boolean isSecondFlagSet() {
    return hasField(2);
  }

  public void setFlagZero(boolean value) {
    setField(encodeBoolean(value), 0);
  }
}
