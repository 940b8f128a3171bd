package LorbeVel;

/**
 * Typed accessors over numbered fields and flag bits of BaseStats. Slot 7 has a getter but no
 * setter, and flag 1 has no getter.
 */
class OptionBits extends BaseStats
{
  public long getLong0()
  {
    return getLong(field(0), 0L);
  }

  public long getLong1()
  {
    return getLong(field(1), 0L);
  }

  public long getLong2()
  {
    return getLong(field(2), 0L);
  }

  public long getLong3()
  {
    return getLong(field(3), 0L);
  }

  public long getLong4()
  {
    return getLong(field(4), 0L);
  }

  public long getLong5()
  {
    return getLong(field(5), 0L);
  }

  public long getLong6()
  {
    return getLong(field(6), 0L);
  }

  public long getLong7()
  {
    return getLong(field(7), 0L);
  }

  public boolean getBoolean8()
  {
    return getBoolean(field(8), false);
  }

  public boolean getFlag0()
  {
    return isFlagSet(0);
  }

  public boolean getFlag2()
  {
    return isFlagSet(2);
  }

  public boolean getFlag3()
  {
    return isFlagSet(3);
  }

  public boolean getFlag4()
  {
    return isFlagSet(4);
  }

  public boolean getFlag5()
  {
    return isFlagSet(5);
  }

  public boolean getFlag6()
  {
    return isFlagSet(6);
  }

  public boolean getFlag7()
  {
    return isFlagSet(7);
  }

  public void setLong0(long value)
  {
    setField(wrapLong(value), 0);
  }

  public void setLong1(long value)
  {
    setField(wrapLong(value), 1);
  }

  public void setLong2(long value)
  {
    setField(wrapLong(value), 2);
  }

  public void setLong3(long value)
  {
    setField(wrapLong(value), 3);
  }

  public void setLong4(long value)
  {
    setField(wrapLong(value), 4);
  }

  public void setLong5(long value)
  {
    setField(wrapLong(value), 5);
  }

  public void setLong6(long value)
  {
    setField(wrapLong(value), 6);
  }

  public void setBoolean8(boolean value)
  {
    setField(wrapBoolean(value), 8);
  }

  /**
   * Sets the header code to 19. The flag mask 192 is 0b11000000, so flags 6 and 7 are on and 0 to
   * 5 are off.
   */
  public OptionBits()
  {
    setHeader(wrapCode(19L));
    setFlagBits(192);
  }
}
