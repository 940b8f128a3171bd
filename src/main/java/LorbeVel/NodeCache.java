package LorbeVel;

/**
 * The owner handler is kept for the cache's lifetime; dirty starts false.
 */
class NodeCache extends DriveConnector {
   private FileTransferHandler owner;
   private StringList2 keyIndex = new StringList2();
   private StringList2 valueIndex = new StringList2();
   public boolean dirty;

   public NodeCache(Object parent, Object config, FileTransferHandler handler) {
      super(parent, config);
      this.owner = handler;
      this.dirty = false;
   }
}
