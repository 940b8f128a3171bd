package LorbeVel;

class SqlDriverProvider extends SqlServerDialect {
   public SqlDriverProvider() {
      // Keep in step with getDefaultClassName, which returns the same name.
      super.setClassName("cdata.jdbc.sql.SQLDriver");
   }

   @Override
   public String getDefaultClassName() {
      return "cdata.jdbc.sql.SQLDriver";
   }
	
   @Override
   public JdbcDriverFactory createInstance() {
      return new SqlDriverProvider();
   }
}
