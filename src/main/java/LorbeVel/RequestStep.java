package LorbeVel;

class RequestStep extends Executor {
    @Override
    protected void prepare()
        throws Exception {
    }

    @Override
    protected ResultSet2 postProcess(ResultSet2 resultSet)
        throws Exception {
        return resultSet;
    }

    @Override
    public ResultSet2 execute()
        throws Exception {
        // Applies the direction setting before the query runs. The setting is left unchanged when
        // the direction is empty.
        String direction = statement.getOptions().getDirection();
        if (!TextUtils.isEmpty(direction)) {
            QuerySettings.apply(direction, false);
        }
        // Ignores the incoming result set and runs a new query at level 0.
        return new QueryBuilder(connection, null).setLevel(0).execute();
    }
}
