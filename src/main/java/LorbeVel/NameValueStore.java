package LorbeVel;

import java.util.Iterator;
import java.util.Vector;

/**
 * An entry matches by either its short or long name; several entries may share a name.
 */
public class NameValueStore {
   private Vector<CliOption> entries = new Vector();

   /**
    * findEntry returns null when nothing matches; contains(null) is then false unless a null entry
    * was added.
    */
   public boolean hasEntry(String name) {
      return this.entries.contains(this.findEntry(name));
   }

   /**
    * Collects values from every matching entry in insertion order, unlike findEntry, and compares
    * the raw name without normalizing it.
    */
   String[] valuesFor(String name) {
      Vector values = new Vector();
      Iterator iterator = this.entries.iterator();

      while(iterator.hasNext()) {
         CliOption entry = (CliOption)iterator.next();
         if (name.equals(entry.getShortName()) || name.equals(entry.getLongName())) {
            values.addAll(entry.getValues());
         }
      }

      // Returns null rather than an empty array, which firstValue relies on.
      return values.isEmpty() ? null : (String[])values.toArray(new String[values.size()]);
   }

   public String firstValue(String name) {
      String[] values = this.valuesFor(name);
      return values == null ? null : values[0];
   }

   private CliOption findEntry(String name) {
      if (name == null) {
         return null;
      } else {
         String normalized = NameNormalizer.normalize(name);
         Iterator iterator = this.entries.iterator();

         while(iterator.hasNext()) {
            CliOption entry = (CliOption)iterator.next();
            if (normalized.equals(entry.getShortName()) || normalized.equals(entry.getLongName())) {
               return entry;
            }
         }

         return null;
      }
   }

   void addEntry(CliOption entry) {
      this.entries.add(entry);
   }
}
