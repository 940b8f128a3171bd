package LorbeVel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps PrimaryEntry items in their own list and delegates all other entries and keys to an
 * ArrayStore.
 */
final class NameRegistry extends EntryStore
{
  private final ArrayList<UserPrivileges> entries = new ArrayList();
  private final EntryStore store = new ArrayStore();

  @Override
  public void add(UserPrivileges de) {
    if ((de instanceof PrimaryEntry)) {
      this.entries.add(de);
      return;
    }

    // The first primary entry acts as a listener. Every non-primary add is reported to it, as long
    // as its value implements EntryListener.
    if (this.entries.size() > 0) {
      UserPrivileges entry = this.entries.get(0);
      if ((entry.getValue() instanceof EntryListener)) {
        ((EntryListener)entry.getValue())
          .entryAdded(de.getName(), de
          .getValue());
      }
    }

    this.store.add(de);
  }

  @Override
  public String[] names()
  {
    // Primary names come first in the result, followed by the store names in insertion order.
    String[] names = this.store.names();
    String[] allNames = new String[names.length + this.entries.size()];

    for (int i = 0; i < this.entries.size(); i++) {
      allNames[i] = this.entries.get(i).getName();
    }

    for (int i = this.entries.size(); i < allNames.length; i++) {
      allNames[i] = names[(i - this.entries.size())];
    }
    return allNames;
  }

  @Override
  public UserPrivileges find(String name) {
    // The store is searched before the primary entries, so a store entry with the same name
    // shadows a primary one.
    UserPrivileges de = this.store.find(name);

    if (de != null) {
      return de;
    }

    for (UserPrivileges entry : this.entries) {
      if (TextUtil.isEqual(entry.getName(), name)) {
        return entry;
      }
    }

    return null;
  }

  @Override
  public String[] keyNames() throws Exception {
    return this.store.keyNames();
  }

  @Override
  public void addKey(KeyEntry k) {
    this.store.addKey(k);
  }

  @Override
  public KeyEntry findKey(String name)
  {
    return this.store.findKey(name);
  }

  /**
   * Every list operation takes the same lock, so concurrent adds and lookups never see a list
   * being modified. Duplicate names are allowed, and lookups return the first match.
   */
  class ArrayStore extends EntryStore
  {
    private final Object lock = new Object();
    private final ArrayList<UserPrivileges> entries = new ArrayList();
    private final ArrayList<KeyEntry> keys = new ArrayList();

    ArrayStore() {
    }

    @Override
    public void add(UserPrivileges de) {
      synchronized (this.lock) {
        this.entries.add(de);
      }
    }

    @Override
    public String[] names() {
      synchronized (this.lock) {
        String[] names = new String[this.entries.size()];
        for (int i = 0; i < names.length; i++) {
          names[i] = this.entries.get(i).getName();
        }
        return names;
      }
    }

    @Override
    public UserPrivileges find(String name) {
      synchronized (this.lock) {
        for (int i = 0; i < this.entries.size(); i++) {
          UserPrivileges d = this.entries.get(i);
          if (TextUtil.isEqual(name, d.getName()))
            return d;
        }
        return null;
      }
    }

    @Override
    public String[] keyNames() throws Exception {
      synchronized (this.lock) {
        String[] names = new String[this.keys.size()];
        for (int i = 0; i < names.length; i++) {
          names[i] = this.keys.get(i).getName();
        }

        return names;
      }
    }

    @Override
    public void addKey(KeyEntry k) {
      synchronized (this.lock) {
        this.keys.add(k);
      }
    }

    @Override
    public KeyEntry findKey(String name)
    {
      synchronized (this.lock) {
        Iterator iterator = this.keys.iterator();
        KeyEntry k;
        do {
          if (!(iterator.hasNext())) {
            return null;
          }

          k = (KeyEntry)iterator.next();
        }
        while (!(TextUtil.isEqual(k.getName(), name)));

        return k;
      }
    }
  }
}
