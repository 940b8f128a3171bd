package LorbeVel;

/**
 * A named item whose content is a byte array.
 */
public class BinaryItem extends BaseItem {
   protected byte[] data;

   public BinaryItem() {
      this("", "", "");
   }

   public BinaryItem(String fullName, String fileName, String contentType) {
      super(fullName, fileName, contentType);
   }

   /**
    * The file name serves as both the full name and the name, and the array is kept by reference.
    */
   public BinaryItem(byte[] data, String fileName, String contentType) {
      super(fileName, fileName, contentType);
      this.data = data;
   }

   public String getFileName() {
      return getName();
   }

   public byte[] getData() {
      return this.data;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
