package LorbeVel;

class DefaultSettings extends TypedValue2 {
   public DefaultSettings() {
      // Sets the type and indent that every DefaultSettings starts with.
      this.setTypeWithFlag(7, 5, false);
      this.indent = 3;
   }
}
