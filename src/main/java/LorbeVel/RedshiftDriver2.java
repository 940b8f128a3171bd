package LorbeVel;

class RedshiftDriver2 extends RedshiftDriver
{
  private static final BaseSqlTransformer instance;

  static
  {
    // One transformer instance is shared by every RedshiftDriver2 created.
    instance = new RedshiftAutoIncrement();
  }

  public RedshiftDriver2(){
    // The name set on the base class and the one returned by getDriverClassName must match.
    super.setClassName("cdata.jdbc.redshift.RedshiftDriver");
  }

  @Override
  public String getDriverClassName(){
    return "cdata.jdbc.redshift.RedshiftDriver";
  }

  @Override
  public JdbcDriverFactory createInstance(){
    return new RedshiftDriver2();
  }


  @Override
  public BaseSqlTransformer getDialect(){
    return instance;
  }
}
