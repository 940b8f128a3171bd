package LorbeVel;

public class TruncateStatement extends Executor {
    public TruncateStatement() {
    }

    @Override
    public ResultSet2 execute() throws Exception {
        // Runs on the source metadata connection and keeps the prepared command in the command
        // field.
        QueryRef r = new QueryRef(this.statement, this.parameters, null, null);
        Connection3 conn = this.getConnection().getSourceMetadata();
        this.command = this.prepare(conn, r);
        return conn.execute(this.command, this.parameters, this.options);
    }

    @Override
    public void validate() throws Exception {
        super.validate();
        // Permission is checked only when checks are on and the statement names a table. The
        // dialect must support truncate in every case.
        if(this.checkPermissions && this.statement.getTable() != null) {
            this.checkPermission(1, "TRUNCATE");
        }

        if(!this.connection.getDialect().supports("truncate")) {
            throw ErrorFactory5.create(ErrorCode.STMT, "The query cannot be executed: [TRUNCATE] is not supported.");
        }
    }
}
