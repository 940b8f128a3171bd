package LorbeVel;

class FixedLengthField extends TypedValue2 {
   public FixedLengthField() {
      // Type 10 with sub-argument 4 and the flag off, with indent 3.
      this.setTypeWithFlag(10, 4, false);
      this.indent = 3;
   }
}
