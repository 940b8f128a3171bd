package LorbeVel;

/**
 * DER SEQUENCE (tag 48) made of fixed elements plus two optional context-tagged ones, [0] (160)
 * and [1] (161).
 */
class TransportParamsHandler extends DerElement
{
  EmptyAdapter connectionIdParam = new EmptyAdapter();

  DigestAlgorithmSequence sourceIdParam = new DigestAlgorithmSequence();

  ContentInfoParser tokenParam = new ContentInfoParser();

  ContextSet migrationParam = new ContextSet();

  SessionState preferredAddrParam = new SessionState();

  ElementList versionParam = new ElementList();
  private boolean migrationParsed;
  private boolean preferredAddressParsed;

  public TransportParamsHandler()
  {
    this.migrationParsed = false;
    this.preferredAddressParsed = false; this.tag = 48;
    this.migrationParam.tag = 160;
    this.preferredAddrParam.setPresent(false);
  }
  public TransportParamsHandler(ContentSource p) {
    this.migrationParsed = false;
    this.preferredAddressParsed = false; this.tokenParam = new ContentInfoParser(p); this.tag = 48;
    this.migrationParam.tag = 160;
    this.preferredAddrParam.setPresent(false);
  }

  @Override
  public void write(DerOutput out) throws ParseException
  {
    DerOutput oss = new DerOutput();
    // The first element is always written with value 1, whatever value was parsed.
    this.connectionIdParam.value = 1;
    this.connectionIdParam.write(oss);
    this.sourceIdParam.write(oss);

    this.tokenParam.write(oss);
    if (this.migrationParam.isPresent()) {
      this.migrationParam.setTag(160);
      this.migrationParam.write(oss);
    }

    if (this.preferredAddrParam.isPresent()) {
      this.preferredAddrParam.setTag(161);
      this.preferredAddrParam.write(oss);
    }
    this.versionParam.write(oss);

    // The elements are encoded into a temporary buffer first, because the outer tag needs the
    // total content length.
    oss.wrap(this.tag);
    out.write(oss.toByteArray());
  }

  /**
   * Parsing is resumable. Each element keeps its parsed flag, so a call that runs short of data
   * returns the current offset and a later call continues from that element.
   */
  @Override
  protected int parseFrom(byte[] data, int offset)
  {
    if (!(this.connectionIdParam.parsed)) {
      offset = this.connectionIdParam.read(data, offset);
      if (!(this.connectionIdParam.parsed)) {
        return offset;
      }

    }

    if (!(this.sourceIdParam.parsed)) {
      offset = this.sourceIdParam.read(data, offset);
      if (!(this.sourceIdParam.parsed)) {
        return offset;
      }

    }

    if (!(this.tokenParam.parsed)) {
      offset = this.tokenParam.read(data, offset);
      if (!(this.tokenParam.parsed)) {
        return offset;
      }
    }

    // An optional element's presence is decided once, by peeking at the next tag. At end of data
    // the decision is postponed rather than recorded as absent.
    if (!(this.migrationParsed)) {
      if (offset >= data.length)
        return offset;
      parseMigrationFlag(data, offset);
    }

    if ((this.migrationParam.isPresent()) && (!(this.migrationParam.parsed))) {
      offset = this.migrationParam.read(data, offset);
      if (!(this.migrationParam.parsed)) {
        return offset;
      }
    }
    if (!(this.preferredAddressParsed)) {
      if (offset >= data.length)
        return offset;
      parsePreferredAddressFlag(data, offset);
    }

    if ((this.preferredAddrParam.isPresent()) && (!(this.preferredAddrParam.parsed))) {
      offset = this.preferredAddrParam.read(data, offset);
      if (!(this.preferredAddrParam.parsed)) {
        return offset;
      }

    }

    if (!(this.versionParam.parsed)) {
      offset = this.versionParam.read(data, offset);
      if (!(this.versionParam.parsed)) {
        return offset;
      }

    }

    return finishParse(data, offset);
  }

  private void parseMigrationFlag(byte[] data, int offset) {
    if (peekTag(data, offset) == 160)
      this.migrationParam.setPresent(true);
    else {
      this.migrationParam.setPresent(false);
    }
    this.migrationParsed = true;
  }

  private void parsePreferredAddressFlag(byte[] data, int offset)
  {
    if (peekTag(data, offset) == 161)
      this.preferredAddrParam.setPresent(true);
    else {
      this.preferredAddrParam.setPresent(false);
    }
    this.preferredAddressParsed = true;
  }
}
