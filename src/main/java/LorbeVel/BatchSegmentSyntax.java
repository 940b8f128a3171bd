package LorbeVel;

/**
 * Segment syntax using the tags STX/BAT/MHD/MTR/EOB/END. Only STX, BAT, EOB and END have local
 * definitions; MHD and MTR do not.
 */
class BatchSegmentSyntax extends FormatHandler {
   private SegmentTable table;
   private DataSection stx;
   private DataSection bat;
   private DataSection eob;
   private DataSection end;

   public BatchSegmentSyntax() {
      this.table = new SegmentTable();
      this.stx = new DataSection();
      this.bat = new DataSection();
      this.eob = new DataSection();
      this.end = new DataSection();
      this.table.setHandler((ResponseHandler2)null);
      this.segmentNames = new String[]{"STX", "BAT", "MHD", "MTR", "EOB", "END"};
      this.configureSection("STX", this.stx);
      this.configureSection("BAT", this.bat);
      this.configureSection("EOB", this.eob);
      this.configureSection("END", this.end);
   }

   @Override
   public void reset() {
      super.reset();
      this.table.setHandler((ResponseHandler2)null);
   }

   @Override
   public int getFormatType() {
      return 3;
   }

   @Override
   public void endDocument() {
      super.endDocument();
      this.table.flush();
   }

   @Override
   public void configureDelimiters(DelimiterSet ds) {
      // Fixed delimiters: + between elements, ' ends a segment, : separates components, ? escapes,
      // and = follows the tag. Repetition uses '\0'.
      ds.setElementSeparator('+');
      ds.setSegmentTerminator('\'');
      ds.setComponentSeparator(':');
      ds.setRepetitionSeparator('\0');
      ds.setReleaseCharacter('?');
      ds.setTagSeparator('=');
   }

   @Override
   public String getSenderCode(Segment s) {
      return "";
   }

   @Override
   public String getReceiverCode(Segment s) {
      return "";
   }

   @Override
   public String getSyntaxId(Segment s) {
      return s.getElementValue(0);
   }

   @Override
   public String getMessageName(Segment s) {
      String msgtype = "";
      // The message type comes from the first component of element 1, or its whole text when it
      // has no components.
      DataElement m1 = s.getElement(1);
      if (m1.getComponentCount() > 0) {
         msgtype = m1.getComponent(0).getRawValue();
      } else {
         msgtype = m1.getText();
      }

      return msgtype;
   }

   @Override
   public void parseElements(Segment s) {
      if ("MHD".equals(s.getTag())) {
         DataElement e1 = s.getElement(1);
         // The version is only taken when element 1 of MHD has at least two components.
         if (e1.getComponentCount() >= 2) {
            this.setMessageVersion(e1.getComponent(1).getRawValue());
         }
      }

   }

   @Override
   public String getDefaultVersion() {
      return "";
   }

   @Override
   public Segment parseSegment(InputSource is, String partialFirstSegment) throws SshException {
      // partialFirstSegment is the text already read; it must begin with "STX".
      return this.parse(is, partialFirstSegment);
   }

   @Override
   public DataSection findSection(String typeName) {
      if ("STX".equals(typeName)) {
         return this.stx;
      } else if ("BAT".equals(typeName)) {
         return this.bat;
      } else if ("EOB".equals(typeName)) {
         return this.eob;
      } else {
         return "END".equals(typeName) ? this.end : null;
      }
   }

   @Override
   public String getReference(Segment s) {
      return "";
   }

   @Override
   public boolean usesGroups() {
      return false;
   }

   @Override
   public void writeInterchangeHeader(Segment s) {
      DataSection def = this.findSection("STX");
      s.setDefinition(def);
   }

   @Override
   public void writeGroupHeader(Segment s) {
      DataSection def = this.findSection("BAT");
      s.setDefinition(def);
   }

   @Override
   public void writeTransactionHeader(TransactionSet dec, String msgType, Segment s) {
      if (dec != null) {
         s.setTag(dec.getSegmentTag(0));
      } else {
         s.setTag("MHD");
      }

   }

   public void finishMessage(Segment msg) {
   }

   private Segment parse(InputSource is, String msgType) throws SshException {
      if (!msgType.startsWith("STX")) {
         throw new SshException(1099, "Could not locate STX segment. Make sure the Encoding set matches the document encoding.");
      } else {
         DelimiterSet ds = this.getDelimiters();
         // The order matters: begin, then delimiters, then definition, then read. end must run
         // before getSegment.
         this.table.begin();
         this.table.setDelimiters(ds);
         this.table.setDefinition(this.findSection("STX"));
         this.table.read(is, msgType);
         this.table.end();
         return this.table.getSegment();
      }
   }

   private void configureSection(String typeName, DataSection sec) {
      ((ElementTableImpl)sec).setName(typeName);
      sec.setText(typeName);
      Object er = null;
      ExprList er1;
      // Builds STX as four composite elements followed by four simple ones; the last argument
      // marks an element optional.
      if ("STX".equals(typeName)) {
         sec.addFlagged("STX1", false);
         er1 = sec.getRecord(0);
         er1.addItem(1, 0, -1, false);
         er1.addItem(3, 1, 1, false);
         sec.addFlagged("STX2", false);
         er1 = sec.getRecord(1);
         er1.addItem(3, 0, -1, true);
         er1.addItem(3, 0, -1, true);
         sec.addFlagged("STX3", false);
         er1 = sec.getRecord(2);
         er1.addItem(3, 0, -1, false);
         er1.addItem(3, 0, -1, true);
         sec.addFlagged("STX4", false);
         er1 = sec.getRecord(3);
         er1.addItem(5, 6, 6, false);
         er1.addItem(6, 6, 6, true);
         sec.addSizedFlagged("STX5", 3, 0, -1, false);
         sec.addSizedFlagged("STX6", 3, 0, -1, true);
         sec.addSizedFlagged("STX7", 3, 0, -1, true);
         sec.addSizedFlagged("STX8", 3, 1, 1, true);
      } else if (!Strings.isEqual(typeName, "BAT") && !Strings.isEqual(typeName, "EOB") && Strings.isEqual(typeName, "END")) {
         sec.addSized("END1", 4, 1, 5);
      }

   }
}
