package LorbeVel;

class JtdsDriverProvider extends SqlServerDialect {
  public JtdsDriverProvider() {
    // Both the set class name and the default point at the jTDS driver, so a new instance needs no
    // configuration.
    super.setClassName("net.sourceforge.jtds.jdbc.Driver");
  }

  @Override
  public String getDefaultClassName() {
    return "net.sourceforge.jtds.jdbc.Driver";
  }

  @Override
  public JdbcDriverFactory createInstance() {
    return new JtdsDriverProvider();
  }

}
