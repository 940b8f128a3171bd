package LorbeVel;

public class SapHanaDriver extends DatabaseDialect2 {
    public SapHanaDriver(SchemaAccess c) {
        super(c);
    }

    @Override
    public String getProviderName() {
        return "SAPHana";
    }

    /**
     * True for the cdata.jdbc SAP HANA driver and connection class names.
     */
    public static boolean isFamily(String driverClassName) {
        return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.saphana.SAPHANAConnection")
                || StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.saphana.SAPHANADriver");
    }

    /**
     * Blank or null names are rejected; otherwise the match ignores case and also accepts the full
     * driver class name.
     */
    public static boolean isSapHanaDriver(String driver) {
        return !StringUtils.isBlank(driver) && (StringUtils.containsIgnoreCase(driver, "SAPHana") || StringUtils.containsIgnoreCase(driver, "cdata.jdbc.saphana.SAPHANADriver"));
    }

    @Override
    public String getTempKeyword(boolean flag) throws Exception {
        return "";
    }

    @Override
    public void dropTable(Expression table, boolean flag) throws Exception {
        // Any failure to read columns counts as "not found", so the statement below runs only when
        // columns come back.
        boolean exists = false;

        try {
            ColumnSpec[] columns = this.getColumns(table.getPrefix(), table.getSuffix(), table.getName(), (String)null);
            if (columns != null && columns.length > 0) {
                exists = true;
            }
        } catch (Exception ignored) {
        }

        if (exists) {
            super.dropTable(table, false);
        }
    }

    @Override
    public Expression createTempTable(Expression source, Expression target, boolean prepare, Context2 options) throws Exception {
        if (prepare) {
            this.dropTable(target, true);
        }

        // Preparation is done here, so the base call gets false and does not prepare again.
        return super.createTempTable(source, target, false, options);
    }
}
