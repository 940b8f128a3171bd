package LorbeVel;

import java.util.HashMap;

/**
 * Per-host privilege set. Only the types accepted by isSupported are stored, and any type that was
 * never set reads as NO.
 */
final class PrivilegeGrant extends PrivilegeDefinition
{
  private final String host;
  private final HashMap<PrivilegeType, YesNo> privileges;
  private static final HashMap<String, PrivilegeType> PRIVILEGE_NAMES2 = new HashMap();
  /**
   * This list includes types such as Event_priv and Lock_tables_priv that isSupported rejects, so
   * setPrivilege silently ignores them.
   */
  public static final PrivilegeType[] SETTABLE_PRIVILEGES = { 
    PrivilegeType.Alter_priv, PrivilegeType.Alter_routine_priv, PrivilegeType.Create_priv, PrivilegeType.Create_routine_priv, PrivilegeType.Create_tmp_table_priv, PrivilegeType.Create_view_priv, PrivilegeType.Delete_priv, PrivilegeType.Drop_priv, PrivilegeType.Event_priv, PrivilegeType.Execute_priv, 
    PrivilegeType.Grant_priv, PrivilegeType.Index_priv, PrivilegeType.Insert_priv, PrivilegeType.Lock_tables_priv, PrivilegeType.References_priv, PrivilegeType.Select_priv, PrivilegeType.Show_view_priv, PrivilegeType.Trigger_priv, PrivilegeType.Update_priv };

  public PrivilegeGrant(String host, String name)
  {
    this(host, name, new HashMap());
  }

  private PrivilegeGrant(String host, String name, HashMap<PrivilegeType, YesNo> privileges) {
    super(name);
    this.host = host;
    this.privileges = privileges;
  }

  @Override
  public void setPrivilege(PrivilegeType pt, YesNo y)
  {
    // Unsupported types are dropped without any error being raised.
    if (isSupported(pt)) this.privileges.put(pt, y);
  }

  @Override
  public YesNo getPrivilege(PrivilegeType pt)
  {
    if (this.privileges.containsKey(pt)) {
      return this.privileges.get(pt);
    }
    return YesNo.NO;
  }

  @Override
  public Object clone()
  {
    // The map is copied so the clone can change its privileges independently. YesNo values
    // themselves are shared.
    return new PrivilegeGrant(this.host, getName(), (HashMap)this.privileges.clone());
  }

  private static boolean isSupported(PrivilegeType pt) {
    if (PrivilegeType.Select_priv == pt)
      return true;
    if (PrivilegeType.Insert_priv == pt)
      return true;
    if (PrivilegeType.Update_priv == pt)
      return true;
    if (PrivilegeType.Delete_priv == pt)
      return true;
    if (PrivilegeType.Create_priv == pt)
      return true;
    if (PrivilegeType.Drop_priv == pt)
      return true;
    if (PrivilegeType.Grant_priv == pt)
      return true;
    if (PrivilegeType.References_priv == pt)
      return true;
    if (PrivilegeType.Index_priv == pt)
      return true;
    if (PrivilegeType.Alter_priv == pt)
      return true;
    if (PrivilegeType.Create_view_priv == pt)
      return true;
    if (PrivilegeType.Show_view_priv == pt)
      return true;
    if (PrivilegeType.Trigger_priv == pt)
      return true;
    if (PrivilegeType.Execute_priv == pt)
      return true;
    if (PrivilegeType.All_priv == pt)
      return true;
    return false;
  }

  static
  {
    PRIVILEGE_NAMES2.put("ALL", PrivilegeType.All_priv);
    PRIVILEGE_NAMES2.put("ALTER", PrivilegeType.Alter_priv);
    PRIVILEGE_NAMES2.put("ALTER ROUTINE", PrivilegeType.Alter_routine_priv);
    PRIVILEGE_NAMES2.put("CREATE", PrivilegeType.Create_priv);
    PRIVILEGE_NAMES2.put("CREATE ROUTINE", PrivilegeType.Create_routine_priv);
    PRIVILEGE_NAMES2.put("CREATE TEMPORARY TABLES", PrivilegeType.Create_tmp_table_priv);
    PRIVILEGE_NAMES2.put("CREATE VIEW", PrivilegeType.Create_view_priv);
    PRIVILEGE_NAMES2.put("DELETE", PrivilegeType.Delete_priv);
    PRIVILEGE_NAMES2.put("DROP", PrivilegeType.Drop_priv);
    PRIVILEGE_NAMES2.put("EVENT", PrivilegeType.Event_priv);
    PRIVILEGE_NAMES2.put("EXECUTE", PrivilegeType.Execute_priv);
    // Both GRANT OPTION and GRANT map to Grant_priv, and SHOW and SHOW VIEW both map to
    // Show_view_priv.
    PRIVILEGE_NAMES2.put("GRANT OPTION", PrivilegeType.Grant_priv);
    PRIVILEGE_NAMES2.put("GRANT", PrivilegeType.Grant_priv);
    PRIVILEGE_NAMES2.put("INDEX", PrivilegeType.Index_priv);
    PRIVILEGE_NAMES2.put("INSERT", PrivilegeType.Insert_priv);
    PRIVILEGE_NAMES2.put("LOCK TABLES", PrivilegeType.Lock_tables_priv);
    PRIVILEGE_NAMES2.put("REFERENCES", PrivilegeType.References_priv);
    PRIVILEGE_NAMES2.put("SELECT", PrivilegeType.Select_priv);
    PRIVILEGE_NAMES2.put("SHOW", PrivilegeType.Show_view_priv);
    PRIVILEGE_NAMES2.put("SHOW VIEW", PrivilegeType.Show_view_priv);
    PRIVILEGE_NAMES2.put("TRIGGER", PrivilegeType.Trigger_priv);
    PRIVILEGE_NAMES2.put("UPDATE", PrivilegeType.Update_priv);
  }
}
