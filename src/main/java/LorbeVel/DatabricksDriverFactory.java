package LorbeVel;

class DatabricksDriverFactory extends CDataDriverFactory {

    public DatabricksDriverFactory () {
        super ("cdata.jdbc.databricks.DatabricksDriver");
    }

    /**
     * The prefix argument is ignored; every constructor uses the same driver class.
     */
    public DatabricksDriverFactory (String prefix) {
      super ("cdata.jdbc.databricks.DatabricksDriver");
    }

    @Override
    public String getDefaultClassName () {
        return "cdata.jdbc.databricks.DatabricksDriver";
    }

    @Override
    public JdbcDriverFactory createInstance () {
        return new DatabricksDriverFactory ("cdata.jdbc.databricks.DatabricksDriver");
    }

    @Override
    public String getQuoteFormat () {
        // Identifiers are quoted with backticks, e.g. `name`.
        return "`%s`";
    }

}
