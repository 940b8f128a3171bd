package LorbeVel;

import java.util.HashMap;

/**
 * Defines a MySQL privilege collection.
 */
abstract class PrivilegeDefinition {

	private final String name;

	/**
	 * Built once in the static initializer and shared by all instances.
	 */
	private final static HashMap<PrivilegeType, String> PRIVILEGE_NAMES;

	static {
		PRIVILEGE_NAMES = new HashMap<PrivilegeType, String>();

		// Store the privilege names.
		PRIVILEGE_NAMES.put(PrivilegeType.All_priv, "ALL");
		PRIVILEGE_NAMES.put(PrivilegeType.Alter_priv, "ALTER");
		PRIVILEGE_NAMES.put(PrivilegeType.Alter_routine_priv, "ALTER ROUTINE");
		PRIVILEGE_NAMES.put(PrivilegeType.Create_priv, "CREATE");
		PRIVILEGE_NAMES.put(PrivilegeType.Create_routine_priv, "CREATE ROUTINE");
		PRIVILEGE_NAMES.put(PrivilegeType.Create_tablespace_priv, "CREATE TABLESPACE");
		PRIVILEGE_NAMES.put(PrivilegeType.Create_tmp_table_priv, "CREATE TEMPORARY TABLES");
		PRIVILEGE_NAMES.put(PrivilegeType.Create_user_priv, "CREATE USER");
		PRIVILEGE_NAMES.put(PrivilegeType.Create_view_priv, "CREATE VIEW");
		PRIVILEGE_NAMES.put(PrivilegeType.Delete_priv, "DELETE");
		PRIVILEGE_NAMES.put(PrivilegeType.Drop_priv, "DROP");
		PRIVILEGE_NAMES.put(PrivilegeType.Event_priv, "EVENT");
		PRIVILEGE_NAMES.put(PrivilegeType.Execute_priv, "EXECUTE");
		PRIVILEGE_NAMES.put(PrivilegeType.File_priv, "FILE");
		// Grant_priv maps to GRANT OPTION, not a bare GRANT keyword.
		PRIVILEGE_NAMES.put(PrivilegeType.Grant_priv, "GRANT OPTION");
		PRIVILEGE_NAMES.put(PrivilegeType.Index_priv, "INDEX");
		PRIVILEGE_NAMES.put(PrivilegeType.Insert_priv, "INSERT");
		PRIVILEGE_NAMES.put(PrivilegeType.Lock_tables_priv, "LOCK TABLES");
		PRIVILEGE_NAMES.put(PrivilegeType.Proxies_priv, "PROXY");
		PRIVILEGE_NAMES.put(PrivilegeType.References_priv, "REFERENCES");
		PRIVILEGE_NAMES.put(PrivilegeType.Reload_priv, "RELOAD");
		PRIVILEGE_NAMES.put(PrivilegeType.Repl_client_priv, "REPLICATION CLIENT");
		PRIVILEGE_NAMES.put(PrivilegeType.Repl_slave_priv, "REPLICATION SLAVE");
		PRIVILEGE_NAMES.put(PrivilegeType.Select_priv, "SELECT");
		PRIVILEGE_NAMES.put(PrivilegeType.Show_db_priv, "SHOW DATABASES");
		PRIVILEGE_NAMES.put(PrivilegeType.Show_view_priv, "SHOW VIEW");
		PRIVILEGE_NAMES.put(PrivilegeType.Shutdown_priv, "SHUTDOWN");
		PRIVILEGE_NAMES.put(PrivilegeType.Super_priv, "SUPER");
		PRIVILEGE_NAMES.put(PrivilegeType.Trigger_priv, "TRIGGER");
		PRIVILEGE_NAMES.put(PrivilegeType.Update_priv, "UPDATE");
	}

	protected PrivilegeDefinition(final String name) {
		
		this.name = name;
	}

	/**
	 * Gets the name of the record.
	 * @return The name of the record.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the value of the privilege.
	 */
	public abstract void setPrivilege(PrivilegeType privilege, YesNo value);

	/**
	 * Gets the value of the privilege.
	 */
	public abstract YesNo getPrivilege(PrivilegeType privilege);

	/**
	 * Subclasses must return a copy, as Object.clone is made abstract here.
	 */
	@Override
	public abstract Object clone();
}
