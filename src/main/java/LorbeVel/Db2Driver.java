package LorbeVel;

class Db2Driver extends CDataDriverFactory {

   public Db2Driver() {
      // The class name matches getDriverName so both report the same driver.
      super.setClassName("cdata.jdbc.db2.DB2Driver");
   }

   @Override
   public String getDefaultClassName() {
      return "cdata.jdbc.db2.DB2Driver";
   }

   @Override
   public JdbcDriverFactory createInstance() {
      // Returns a new instance with the same fixed class name, so no state carries over.
      return new Db2Driver();
   }

}
