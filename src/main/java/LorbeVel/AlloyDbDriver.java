package LorbeVel;

class AlloyDbDriver extends BaseDriver {
    public AlloyDbDriver() {
     super.setClassName("cdata.jdbc.alloydb.AlloyDBDriver");
   }
  
    @Override
    public String getDefaultClassName() {
        return "cdata.jdbc.alloydb.AlloyDBDriver";
    }
    /**
     * The class name set in the constructor and the default returned here must match, or a fresh
     * instance and the default would point at different drivers.
     */
    @Override
    public JdbcDriverFactory createInstance()
    {
        return new AlloyDbDriver();
    }
}
