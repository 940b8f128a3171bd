package LorbeVel;

import java.util.ArrayList;

public class VisitableEntry implements CopyableObject, Visitable
{
   private final ArrayList<String> items;
   private final String name;
   private final AbstractLoadStatement options;
   private final boolean enabled;

   public VisitableEntry(String name, ArrayList<String> items, AbstractLoadStatement options, boolean enabled)
   {
      this.name = name;
      this.items = items;
      this.options = options;
      this.enabled = enabled;
   }

   private VisitableEntry(VisitableEntry other)
   {
      // Copying clones the item list and the options, so changes to the copy's list or options do
      // not reach the original.
      this.name = other.getName();
      this.enabled = other.isEnabled();
      this.items = (ArrayList<String>) other.getItems().clone();
      // Options must not be null here, or the clone call fails.
      this.options = (AbstractLoadStatement) other.getOptions().clone();
   }

   public AbstractLoadStatement getOptions()
   {
      return options;
   }

   public String getName()
   {
      return name;
   }

   public ArrayList<String> getItems()
   {
      return items;
   }

   public void accept(NodeVisitor2 visitor) throws Exception
   {
      visitor.visit(this);
   }

   @Override
   public Object clone()
   {
      return new VisitableEntry (this) ;
   }

   public boolean isEnabled()
   {
      return enabled;
   }
}
