package LorbeVel;

public class RequiredColumnsValidator implements Authenticator {

    @Override
    public void configure(ConfigSession conn) throws ODataException {
      throw ExceptionWrapper.toException(new DataSourceException.Builder()
                                .category(ErrorCategory.SQL)
                                .code(393218)
                                .message(ErrorMessage.format("The query requires {0} in the where clause.", 
                                		conn.getConfig().get("ColumnRequired")))
                                .detail("exception.required_columns", conn.getConfig().get("ColumnRequired"))
                                .build());
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
	
}
