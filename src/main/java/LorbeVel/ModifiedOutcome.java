package LorbeVel;

class ModifiedOutcome extends BaseStats {

  private String rejectCondition = "";
  private String rejectDescription = "";
  private boolean deliveryFailed = false;
  private boolean undeliverableHere = false;
  private String messageAnnotations = "";
  private int state = 0;
  private boolean inEventHandler = false;

  /**
   * Maps descriptor codes 35 to 39 onto outcome types; any other code gives -1.
   */
  public int getOutcomeType() {
    switch ((int)this.getDescriptorCode()) {
      case 35:
        return 4;
      case 36:
        return 0;
      case 37:
        return 1;
      case 38:
        return 2;
      case 39:
        return 3;
      default:
        return -1;
    }
  }

  /**
   * State picks the descriptor and body: state 1 carries the reject error, state 3 the two flags
   * and optional annotations; other states write no fields.
   */
  @Override
  public byte[] encode() {
    switch (this.state) {
      case 0:
        this.setDescriptor(this.descriptorFor(36L));
        this.setFormatCode(69);
        break;
      case 1:
        this.setDescriptor(this.descriptorFor(37L));
        this.setFormatCode(192);
        this.setItem(new RejectError(this.rejectCondition, this.rejectDescription), 0);
        break;
      case 2:
        this.setDescriptor(this.descriptorFor(38L));
        this.setFormatCode(69);
        break;
      case 3:
        this.setDescriptor(this.descriptorFor(39L));
        this.setFormatCode(192);
        this.setItem(this.booleanItem(this.deliveryFailed), 0);
        this.setItem(this.booleanItem(this.undeliverableHere), 1);
        if (!TextHelper.isNullOrEmpty(this.messageAnnotations)) {
          BaseStats annotations = new BaseStats();
          annotations.parseJson(this.messageAnnotations);
          // Annotations must parse as JSON, or encoding fails.
          if (!annotations.isValid()) {
            throw new SshException(202, "Invalid JSON supplied for modified message annotations.");
          }

          this.setItem(annotations, 2);
        }
    }

    return super.encode();
  }

  @Override
  public void reset() {
    super.reset();
    this.rejectCondition = "";
    this.rejectDescription = "";
    this.deliveryFailed = false;
    this.undeliverableHere = false;
    this.messageAnnotations = "";
    this.state = 0;
    this.inEventHandler = false;
  }

  public void setRejectCondition(String rejectCondition) {
    this.checkSettable("RejectErrorCondition");
    this.rejectCondition = rejectCondition;
  }

  public void setRejectDescription(String rejectDescription) {
    this.checkSettable("RejectErrorDescription");
    this.rejectDescription = rejectDescription;
  }

  public void setDeliveryFailed(boolean deliveryFailed) {
    this.checkSettable("ModifiedDeliveryFailed");
    this.deliveryFailed = deliveryFailed;
  }

  public void setUndeliverableHere(boolean undeliverableHere) {
    this.checkSettable("ModifiedUndeliverableHere");
    this.undeliverableHere = undeliverableHere;
  }

  public void setMessageAnnotations(String messageAnnotations) {
    this.checkSettable("ModifiedMessageAnnotations");
    this.messageAnnotations = messageAnnotations;
  }

  public void setState(int state) {
    this.state = state;
  }

  /**
   * Reject details are read only for outcome type 1, empty otherwise.
   */
  public String getConditionName() {
    if (this.getOutcomeType() != 1) {
      return "";
    } else {
      RejectError error = RejectError.from(this.getItem(0));
      return error == null ? "" : error.getCondition();
    }
  }

  public String getDescription() {
    if (this.getOutcomeType() != 1) {
      return "";
    } else {
      RejectError error = RejectError.from(this.getItem(0));
      return error == null ? "" : error.getDescription();
    }
  }

  public boolean isDeliveryFailed() {
    return this.getOutcomeType() == 3 ? this.getItem(0).getBoolean() : false;
  }

  public boolean isUndeliverableHere() {
    return this.getOutcomeType() == 3 ? this.getItem(1).getBoolean() : false;
  }

  public String getMessageAnnotations(boolean pretty) {
    return this.getOutcomeType() == 3 ? this.getItem(2).toJson(pretty) : "";
  }

  public void setInEventHandler(boolean inEventHandler) {
    this.inEventHandler = inEventHandler;
  }

  /**
   * The properties can only be set while in the MessageIn event handler; elsewhere they throw.
   */
  private void checkSettable(String propertyName) {
    if (!this.inEventHandler) {
      throw new SshException(606, propertyName + " cannot be set outside of the MessageIn event handler.");
    }
  }
}
