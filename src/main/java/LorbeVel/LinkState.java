package LorbeVel;

/**
 * Link state with credit accounting. stateFlags is a bit set: 1 = no credit, 2 = session outgoing
 * window used up, 4 = set by updateFlag(2), 8 = a send is pending. The link counts as unblocked
 * only when no bit is set.
 */
public class LinkState extends BaseAttribute {
   private long handle = -1L;
   private long creditLimit = -1L;
   private long deliveryCount = -1L;
   private long remoteDeliveryCount = -1L;
   private long remoteHandle = -1L;
   private int sessionHandle = -1;
   private int state = -1;
   private int pendingSettles = -1;
   private int maxCredit = -1;
   private String linkName = "";
   private long maxMessageSize = -1L;
   private String remoteAddress = "";
   private String remoteContainer = "";
   private int errorCode = -1;
   private long maxFrameSize = -1L;
   private boolean attached = false;
   private int sessionCount = 0;
   private EncodedMessage session = null;
   private LinkSession transport = null;
   private int stateFlags = 0;
   private int sessionIndex = 0;
   private long bufferLimit = 1024L;
   private long pendingCredit = 0L;

   public LinkState() {
      // The constructor uses reset(), so a new instance starts with the reset values (for example
      // a credit limit of 1024), not the field initializers.
      this.reset();
   }

   public long getCreditLimit() {
      return this.creditLimit;
   }

   public long getDeliveryCount() {
      return this.deliveryCount;
   }

   public long getRemoteDeliveryCount() {
      return this.remoteDeliveryCount;
   }

   public long getRemoteHandle() {
      return this.remoteHandle;
   }

   public int getState() {
      return this.state;
   }

   public int getMaxCredit() {
      return this.maxCredit;
   }

   public int getPendingSettles() {
      return this.pendingSettles;
   }

   public String getLinkName() {
      return this.linkName;
   }

   public long getMaxMessageSize() {
      return this.maxMessageSize;
   }

   public String getRemoteAddress() {
      return this.remoteAddress;
   }

   public String getRemoteContainer() {
      return this.remoteContainer;
   }

   public int getErrorCode() {
      return this.errorCode;
   }

   public long getMaxFrameSize() {
      return this.maxFrameSize;
   }

   public boolean getAttached() {
      return this.attached;
   }

   public boolean isUnblocked() {
      return this.stateFlags == 0;
   }

   public long getBufferLimit() {
      return this.bufferLimit;
   }

   public long getPendingCredit() {
      return this.pendingCredit;
   }

   public int getSessionCount() {
      return this.sessionCount;
   }

   public EncodedMessage getSession() {
      return this.session;
   }

   public LinkSession getTransport() {
      return this.transport;
   }

   public int getSessionIndex() {
      return this.sessionIndex;
   }

   public void setHandle(long value) {
      this.handle = value;
   }

   public void setRemoteAddress(String value) {
      this.remoteAddress = value;
   }

   public void setCreditLimit(long value) {
      this.creditLimit = value;
   }

   public void setDeliveryCount(long value) {
      this.deliveryCount = value;
   }

   public void setRemoteDeliveryCount(long value) {
      this.remoteDeliveryCount = value;
   }

   public void setRemoteHandle(long value) {
      this.remoteHandle = value;
   }

   public void setSessionHandle(int value) {
      this.sessionHandle = value;
   }

   public void setState(int value) {
      this.state = value;
   }

   public void setMaxCredit(int value) {
      this.maxCredit = value;
   }

   public void setPendingSettles(int value) {
      this.pendingSettles = value;
   }

   public void setLinkName(String value) {
      this.linkName = value;
   }

   public void setMaxMessageSize(long value) {
      this.maxMessageSize = value;
   }

   public void setRemoteContainer(String value) {
      this.remoteContainer = value;
   }

   public void setErrorCode(int value) {
      this.errorCode = value;
   }

   public void setAttached(boolean value) {
      this.attached = value;
   }

   public void setPendingCredit(long value) {
      this.pendingCredit = value;
   }

   public void setSessionCount(int value) {
      this.sessionCount = value;
   }

   public void setSession(EncodedMessage value) {
      this.session = value;
   }

   public void setTransport(LinkSession value) {
      this.transport = value;
   }

   public void setSessionIndex(int value) {
      this.sessionIndex = value;
   }

   public boolean isSendPending() {
      return (this.stateFlags & 8) == 8;
   }

   public void consumeCredit() {
      // Each delivery moves one unit from the credit to the delivery count. For example, credit 1
      // and count 5 become 0 and 6, which then sets the no-credit bit.
      ++this.deliveryCount;
      --this.creditLimit;
      this.updateFlag(0);
   }

   /**
    * Same as consumeCredit but does not recompute the no-credit bit, so the caller must call
    * updateFlag(0) itself.
    */
   public void consumeCreditRaw() {
      ++this.deliveryCount;
      --this.creditLimit;
   }

   // Returns true when this update unblocked the link
   public boolean updateFlag(int value) {
      if (this.state == 1) {
         return false;
      } else {
         boolean unblocked = this.isUnblocked();
         if (value == 0) {
            if (this.creditLimit <= 0L) {
               this.stateFlags |= 1;
            } else {
               this.stateFlags &= -2;
            }
         } else if (value == 1) {
            // Needs a transport to be set. After reset the transport is null.
            if (this.transport.getRemainingOutgoingWindow() <= 0L) {
               this.stateFlags |= 2;
            } else {
               this.stateFlags &= -3;
            }
         } else if (value == 2) {
            this.stateFlags |= 4;
         } else if (value == 3) {
            this.stateFlags &= -5;
         } else if (value == 4) {
            this.stateFlags |= 8;
         } else if (value == 5) {
            this.stateFlags &= -9;
         }

         // True only on a change from blocked to unblocked, not when the link was already
         // unblocked.
         return this.isUnblocked() && !unblocked;
      }
   }

   /**
    * Copies fields from the other instance, but not the transport, session, stateFlags,
    * sessionIndex or maxFrameSize, so the flags are still this instance's.
    */
   public void copyFrom(LinkState value) {
      this.handle = value.handle;
      this.creditLimit = value.creditLimit;
      this.deliveryCount = value.deliveryCount;
      this.remoteDeliveryCount = value.remoteDeliveryCount;
      this.remoteHandle = value.remoteHandle;
      this.sessionHandle = value.sessionHandle;
      this.state = value.state;
      this.pendingSettles = value.pendingSettles;
      this.maxCredit = value.maxCredit;
      this.linkName = value.linkName;
      this.maxMessageSize = value.maxMessageSize;
      this.remoteAddress = value.remoteAddress;
      this.remoteContainer = value.remoteContainer;
      this.errorCode = value.errorCode;
      this.maxFrameSize = value.maxFrameSize;
      this.attached = value.attached;
      // bufferLimit is taken from the other instance's creditLimit, not from its bufferLimit.
      this.bufferLimit = value.creditLimit;
      this.pendingCredit = value.pendingCredit;
      this.sessionCount = value.sessionCount;
   }

   public void reset() {
      this.handle = -1L;
      this.creditLimit = 1024L;
      this.deliveryCount = 0L;
      this.remoteDeliveryCount = -1L;
      this.remoteHandle = -1L;
      this.sessionHandle = -1;
      this.state = 0;
      this.pendingSettles = 0;
      this.maxCredit = 2;
      this.linkName = "";
      // 1073741824 is 2^30 bytes, that is 1 GiB.
      this.maxMessageSize = 1073741824L;
      this.remoteAddress = "";
      this.remoteContainer = "";
      this.errorCode = -1;
      this.maxFrameSize = 0L;
      this.attached = false;
      this.transport = null;
      this.session = null;
      this.stateFlags = 0;
      this.sessionIndex = 0;
      this.bufferLimit = 1024L;
      this.pendingCredit = 256L;
      this.sessionCount = 0;
   }

   public String describeBlock() {
      String text = "Operation would block.";
      if ((this.stateFlags & 2) == 2) {
         // This reads the transport, so bit 2 must only ever be set while a transport is attached.
         text = text + " The outgoing window for session '" + this.transport.getName() + "' has been consumed.";
      }

      if ((this.stateFlags & 1) == 1) {
         text = text + " All credit for link '" + this.linkName + "' has been consumed.";
      }

      if ((this.stateFlags & 8) == 8) {
         text = text + " A message is already being sent (or has not yet been settled) on link '" + this.linkName + "'.";
      }

      return text;
   }
}
