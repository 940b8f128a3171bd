package LorbeVel;

class DateTimeField extends TypedValue2 {
   public DateTimeField() {
      // Type 13 with sub-argument 1 marks this as the date-time field type.
      this.setType(13, 1);
   }

   public String getText() {
      return asString();
   }
}
