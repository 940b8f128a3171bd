package LorbeVel;

/**
 * One header of an HTTP/2 header table (HPACK): its name and value. Two fields are equal when
 * both name and value are.
 */
class HeaderField
{
   private final String name;
   private final String value;

   HeaderField(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof HeaderField && ((HeaderField) other).name.equals(name)
            && ((HeaderField) other).value.equals(value);
   }

   @Override
   public int hashCode() {
      return name.hashCode() * 31 + value.hashCode();
   }
}
