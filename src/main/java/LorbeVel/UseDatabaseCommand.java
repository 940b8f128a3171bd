package LorbeVel;

/**
 * Switches the session's current database, or returns MySQL-style error 1049 with SQLSTATE 42000
 * when the name is unknown.
 */
final class UseDatabaseCommand extends DatabaseRouter {
    public UseDatabaseCommand(TaskContext database, MessageLogger2 connection) {
        super(database, connection);
    }

    @Override
    public Clock handle(Command task) throws Exception {
        this.connection.log(2, this.database.getSessionId(), Command.typeName(task.getType()) + " " + task.getDatabase());
        if (this.database.hasDatabase(task.getDatabase())) {
            // The current database changes only after hasDatabase confirms the name, so a failed
            // USE leaves it as it was.
            this.database.getSession().currentDatabase = this.database.getRegistry().get(task.getDatabase());
            return new WriteTask(this.database, new OkResult(0, 0, 0, Messages.get("Database Changed.")), false);
        } else {
            String msg = Messages.get("Unknown database '{0}'.", new Object[]{task.getDatabase()});
            this.connection.log(0, this.database.getSessionId(), msg);
            return new ErrorResult(this.database, new ErrorCode(1049, "42000", msg));
        }
    }
}
