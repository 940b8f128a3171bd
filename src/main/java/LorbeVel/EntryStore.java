package LorbeVel;

/**
 * The named entries of a server (its databases with their privileges) and its keys, looked up by
 * name; NameRegistry is the one the server keeps (TaskContext.getCatalog).
 */
abstract class EntryStore
{
  public abstract void add(UserPrivileges entry);

  /** The names of the entries. */
  public abstract String[] names();

  /** The entry of that name, or null. */
  public abstract UserPrivileges find(String name);

  public abstract String[] keyNames() throws Exception;

  public abstract void addKey(KeyEntry key);

  /** The key of that name, or null. */
  public abstract KeyEntry findKey(String name);
}
