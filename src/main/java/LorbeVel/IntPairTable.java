package LorbeVel;

/**
 * Two parallel int arrays, each starting with 16 slots.
 */
class IntPairTable {
   
   public int[] first;
   
   public int[] second;

   public IntPairTable() {
      this.first = new int[16];
      this.second = new int[16];
   }
}
