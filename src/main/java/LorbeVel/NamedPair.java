package LorbeVel;

/**
 * Mutable name/value holder; either field may be null.
 */
public class NamedPair
   {
   public String name;
   public String value;
   public NamedPair(String name,String value)
     {
     this.name = name;
     this.value = value;
     }
   }
