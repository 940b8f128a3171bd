package LorbeVel;

/**
 * Holds one CipherSuite handle plus a status and a sequence counter that close() resets.
 */
class CommandContext {
   public CipherSuite handle;
   private int status;
   private boolean closed;
   private long sequence;

   public CommandContext() {
      this.closed = false;
      this.sequence = 0L;
   }

   public void initHandle(int code) throws Exception {
      this.handle = CipherSuite.forCode(code);
   }

   public void attachHandle(CipherSuite source) throws Exception {
      // Stores a copy, so later changes to source do not reach this context.
      this.handle = source.copy();
   }

   public int getStatus() {
      return this.status;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public void close() {
      this.closed = true;
      this.sequence = 0L;
   }

   public boolean isClosed() {
      return this.closed;
   }

   public long nextSequence() {
      // Returns the current value and then increments, so the first call returns 0.
      return this.sequence++;
   }

   public void send(byte[] data) throws InvalidInputException {
      this.handle.setMacKey(data);
   }

   public void sendPair(byte[] first, byte[] second) {
      this.handle.setSecrets(first, second);
   }

   public void sendRaw(byte[] data) {
      this.handle.setSeed(data);
   }

   public byte[] getPayload() {
      return this.handle.getSeed();
   }
}
