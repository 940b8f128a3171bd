package LorbeVel;

/**
 * A named item such as an attached file: its full name (path), its own name and its content type.
 * Items are cloneable.
 */
public class BaseItem implements Cloneable {
   protected String fullName;
   protected String name;
   protected String contentType;

   public BaseItem(String fullName, String name, String contentType) {
      this.fullName = fullName;
      this.name = name;
      this.contentType = contentType;
   }

   public String getName() {
      return this.name;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
