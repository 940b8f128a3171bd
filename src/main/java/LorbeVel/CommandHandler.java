package LorbeVel;

/**
 * Answers code 27 at once with result 0, builds a command result for the listed codes and returns
 * a client error for anything else.
 */
final class CommandHandler extends DatabaseRouter
{
    public CommandHandler(TaskContext connection, SourceNode node)
    {
        super(connection, node);
    }


	@Override
	public Clock handle(Command cmd) throws Exception {
		connection.log(2, database.getName(),
				 Command.nameOf(cmd.getCode()));

		if (27 == cmd.getCode())
			 return new ImmediateResult(new ResultCode(0, 0), database);

		else if (cmd.getCode() == 14 || cmd.getCode() == 0
				|| cmd.getCode() == 11
				|| cmd.getCode() == 15
				|| cmd.getCode() == 16
				|| cmd.getCode() == 20
				|| cmd.getCode() == 31) {

			return new WriteTask(database, sharedRegistry, false);

		}

		ErrorCode err = ErrorCode.CLIENT_ERROR
				.withMessage(MessageFormatter.format(
						"The command '{0}' is not supported.", cmd.getCode()));
		return new ErrorResult(database, err);

	}
}
