package LorbeVel;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

public class RemotePaths {
    /**
     * Writes "url", "remotepath" and "remotefile" into connectionProps. A final segment containing
     * a dot is taken as a file name; otherwise the path is treated as a folder and gets a trailing
     * slash.
     */
    public static void splitRemotePath(String remotePath, HashMap<String, String> connectionProps) {

        String url = null;
        if (remotePath.toLowerCase().startsWith("http://") || remotePath.toLowerCase().startsWith("https://")) {
            RegexMatcher m = new RegexMatcher("(.+:\\/\\/(?:\\w+\\.)+\\w+)\\/.*");
            url = m.matcher(remotePath).group(1);
        }
        if (url != null) {
            connectionProps.put("url", url);
            remotePath = remotePath.substring(url.length() + 1);
        }

        String path = null;
        String file = null;
        int slashIdx = remotePath.lastIndexOf("/");
        int extIdx = remotePath.lastIndexOf(".");
        if (slashIdx == -1) {
            if (extIdx == -1) {
                path = remotePath + "/";
            } else {
                file = remotePath;
            }
        } else if (extIdx >= slashIdx || (extIdx < 0 && !remotePath.endsWith("/"))) {
            file = remotePath.substring(slashIdx + 1);
            path = remotePath.substring(0, slashIdx + 1);
        } else {
            path = remotePath.endsWith("/") ? remotePath : remotePath + "/";
        }
        if (path != null) {
            connectionProps.put("remotepath", StringUtils.replace(path, "\\", "/"));
        }
        if (file != null) {
            connectionProps.put("remotefile", file);
        }
    }

    /**
     * Drops the scheme, splits the remote path from the "?" query, and stores each query pair
     * under a lower-cased key. Any parse failure becomes one error that lists the accepted
     * formats.
     */
    public static HashMap<String, String> parseConnectionString(StorageProvider provider, String connectionString) throws ODataException {

        HashMap<String, String> connectionProps = new HashMap<String, String>();
        try {
            String str = connectionString.contains("://") ? connectionString.substring(connectionString.indexOf("://") + 3) : connectionString;
            String[] parts = StringUtils.split(str, true, "?");
            if (parts.length > 0) {
                splitRemotePath(parts[0], connectionProps);
            } else if (provider == SchemeType.SHAREPOINT) {
                connectionProps.put("remotepath", "Documents");
            }
            if (parts.length > 1) {
                parts = StringUtils.split(parts[1], true, "&");
                for (String part : parts) {
                    String[] keyValue = StringUtils.splitFirst(part, "=");
                    // A pair without "=" can leave keyValue with one element, and that failure is
                    // reported through the catch below.
                    connectionProps.put(keyValue[0].toLowerCase(), keyValue[1]);
                }
            }
        } catch (Exception ex) {
            throw ErrorFactory3.create("Invalid connection string. Possible formats are: gdrive://path or "
                    + "box://path or s3://path or sp://path");
        }
        buildAbsolutePath(connectionProps, "");
        return connectionProps;
    }

    /**
     * Joins remotepath and remotefile after currentPath and drops one leading slash, so
     * "/Docs/a.csv" is stored as "Docs/a.csv".
     */
    public static void buildAbsolutePath(HashMap<String, String> connectionProps, String currentPath) {

        if (connectionProps.containsKey("remotepath")) {
            currentPath = currentPath + connectionProps.get("remotepath");
        }
        if (connectionProps.containsKey("remotefile")) {
            currentPath = currentPath + connectionProps.get("remotefile");
        }
        if (FileUriUtils.startsWithSlash(currentPath)) {
            currentPath = currentPath.substring(1);
        }
        connectionProps.put("cdata_internal_absolute_path", currentPath);
    }

    public static String toNativeSeparators(String path) {

        if ("\\".equals(File.separator)) {
            return path.replace("/", "\\");
        }
        return path;
    }

    public static void validatePath(String path) throws ODataException {

        if (FileUriUtils.isInvalid(path)) {
            throw ErrorFactory3.create(path, null);
        }
    }

    public static boolean isRemoteType(StorageProvider provider) {

        return provider != SchemeType.LOCAL && provider != SchemeType.DEFAULT;
    }

    public static void logError(Logger4 log, Exception e) {

        if (log != null) {
            log.log(3, LogCategory.FILES, StringUtils.getStackTrace(e));
        }
    }

    /**
     * Returns the include and exclude file filters read from the config when
     * dbObject is set, else a filter list that filters nothing.
     */
    public static ObjectFilterList selectFileFilter(DataSession dataSession, boolean dbObject) throws ODataException {

        ObjectFilterList filters = null;
        if (dbObject) {
            filters = readFileFilter(dataSession);
        } else {
            filters = noFileFilter();
        }
        return filters;
    }

    public static ObjectFilterList readFileFilter(DataSession dataSession) throws ODataException {

        ArrayList<ValueHolder2> include = buildFileFilters(dataSession.getPropertyOrDefault("IncludeFiles", "*"), dataSession.getConnection());
        ArrayList<ValueHolder2> exclude = buildFileFilters(dataSession.getProperty("ExcludeFiles"), dataSession.getConnection());
        return new ObjectFilterList(include, exclude, true);
    }

    public static ObjectFilterList noFileFilter() {

        return new ObjectFilterList(null, null, false);
    }

    /**
     * Filters not starting with CreatedDate or ModifiedDate are kept as plain strings. Date
     * filters are parsed as a WHERE clause and accept only the operators >, >=, < and <=.
     */
    public static ArrayList<ValueHolder2> buildFileFilters(String filterString, Connection2 connection) throws ODataException {

        ArrayList<ValueHolder2> filterList = new ArrayList<ValueHolder2>();
        if (!StringUtils.isNullOrEmpty(filterString)) {
            ArrayList<String> filters = splitFilterList(filterString);
            FunctionContext translator = new FunctionContext(connection, null, false);
            for (String filter : filters) {
                ValueHolder2 objectFilter = new ValueHolder2();
                if (!(filter.startsWith("CreatedDate") || filter.startsWith("ModifiedDate"))) {
                    objectFilter.isDateFilter = false;
                    objectFilter.value = filter;
                    filterList.add(objectFilter);
                } else {
                    objectFilter.isDateFilter = true;
                    if (filter.startsWith("CreatedDate")) {
                        objectFilter.dateField = "CreatedDate";
                    } else {
                        objectFilter.dateField = "ModifiedDate";
                    }
                    try {
                        // The filter is wrapped in a dummy SELECT so the SQL parser can be used to
                        // read one comparison. A filter that is not a single comparison fails the
                        // cast and is wrapped as an error.
                        String sql = "SELECT * FROM [Table] WHERE " + filter;
                        ComparisonPredicate cond = (ComparisonPredicate) ((SelectNode) ExprParser.parse(sql).getStatement()).getWhere();
                        ComparisonOperator oper = cond.getOperator();
                        if (oper != ComparisonOperator.BIGGER_EQUAL && oper != ComparisonOperator.BIGGER && oper != ComparisonOperator.SMALLER && oper != ComparisonOperator.SMALLER_EQUAL) {
                            throw ErrorFactory3.createFormatted("The operator '{0}' for the '{1}' date time filter is not "
                                    + "supported.", ConfigLoader.operatorToString(oper), filter);
                        }
                        objectFilter.operator = oper;
                        Expression2 right = cond.getRight();
                        if (right instanceof FunctionExpression) {
                            String funcName = ((FunctionExpression) right).getName();
                            // Only a function whose result is a date or timestamp is accepted. It
                            // is evaluated once here, so the filter holds a fixed value.
                            SqlFunction funcDef = connection.getFunctionResolver().getFunction(funcName);
                            Object funcValue = null;
                            if (funcDef != null) {
                                ColumnList args = ((FunctionExpression) right).getArguments();
                                Object[] evaluatedArgs = new Object[args.size()];
                                for (int i = 0; i < args.size(); i++) {
                                    evaluatedArgs[i] = ExpressionUtils.toObject(((Expression2) args.get(i)).getValue());
                                }
                                funcValue = funcDef.evaluate(translator, evaluatedArgs);
                            }
                            if (funcValue instanceof DateTimeValue) {
                                objectFilter.value = funcValue;
                                filterList.add(objectFilter);
                            } else {
                                throw ErrorFactory3.createFormatted("The function '{0}' is not supported for filtering files.", funcName);
                            }
                        } else if (right instanceof Literal) {
                            objectFilter.value = DateTimeValue.format(right.getValue().toText((String) null), false, true);
                            filterList.add(objectFilter);
                        } else {
                            throw ErrorFactory3.createFormatted("The datetime filter '{0}' is not supported.", filter);
                        }
                    } catch (Exception ex) {
                        throw ErrorFactory2.wrap(ex);
                    }
                }
            }
        }
        return filterList;
    }

    /**
     * Splits on commas outside parentheses, so "a,f(x,y)" gives "a" and "f(x,y)". The depth only
     * tracks one level, so the first ")" ends the protection. Empty items are dropped.
     */
    private static ArrayList<String> splitFilterList(String listText) {
        ArrayList<String> result = new ArrayList<String>();
        if (listText != null) {
            // The appended comma makes the last item get flushed inside the loop.
            listText = StringUtils.trim(listText + ',');
            int i = 0;
            int parenCount = 0;
            StringBuilder buffer = new StringBuilder();
            while (i < listText.length()) {
                char ch = listText.charAt(i);
                if ((ch == ',') && (parenCount == 0)) {
                    if (buffer.length() > 0) {
                        result.add(buffer.toString());
                    }
                    buffer = new StringBuilder();
                } else {
                    buffer.append(ch);
                    if (ch == '(') {
                        parenCount = 1;
                    } else if (ch == ')') {
                        parenCount = 0;
                    }
                }
                i++;
            }
        }
        return result;
    }

    public static String encodeUrlSpaces(String input) {

        if (StringUtils.isNullOrEmpty(input)) {
            return "";
        }
        // Each character maps to the entry at the same index in replaceChars, so both arrays must
        // stay the same length and order.
        char[] searchChars = { ' ', '<', '>', '%', '{', '}', '|', '\\', '^', '~', '\u2018' };
        String[] replaceChars = { "%20", "%3C", "%3E", "%25", "%7B", "%7D", "%7C", "%5C", "%5E", "%7E", "%60" };
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int index = -1;
            for (int j = 0; j < searchChars.length; j++) {
                if (c == searchChars[j]) {
                    index = j;
                    break;
                }
            }
            if (index >= 0) {
                result.append(replaceChars[index]);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Counts the hierarchy levels of the table's path below the given path,
     * not counting the last level.
     */
    public static int countPathLevels(String filePath, StorageNode table) {

        // The given filepath will be processed by 3 steps
        // 1. strip the base/prefix from the path
        // 2. split it into hierarchy levels
        // 3. subtract 1 for the last level

        boolean emptyItemsAllowed = table.getProvider().supportsEmptyStringDirectories();
        if (emptyItemsAllowed)
            {
            // ignore trailing slash
            filePath = FileUriUtils.removeTrailingSlash(filePath);
        }
        String absolutePath = table.getAbsolutePath();

        // 1. strip the base/prefix from the path
        String strippedPath = "";
        // When filePath is longer than the absolute path, nothing is stripped and the table's
        // local path is used instead.
        if (filePath.length() <= absolutePath.length())
            {
            strippedPath = absolutePath.substring(filePath.length());
            // With the trailing slash ignored, the separator that follows the path is no level.
            if (emptyItemsAllowed && strippedPath.startsWith("/"))
                strippedPath = strippedPath.substring(1);
        }

        if (strippedPath.length() == 0)
            {
            // fall back to the local path
            strippedPath = table.getLocalPath();
        }

        // 2. split it into hierarchy levels
        String separator = "/";
        if (table.getProvider() == SchemeType.LOCAL)
            {
            separator = java.io.File.separator;
        }
        String[] levels = StringUtils.split(strippedPath, !emptyItemsAllowed, separator);

        // 3. subtract 1 for the last level
        int count = levels.length - 1;
        if (emptyItemsAllowed && hasTrailingEmpty(levels))
            {
            count--;
        }

        // Never returns less than 0, even for a path with only one level.
        if (count < 0)
            {
            count = 0;
        }

        return count;
    }

    private static boolean hasTrailingEmpty(String[] items)
      {

        return items.length > 0 && items[items.length - 1].length() == 0;
      }

    /**
     * Follows getDelegate links to the innermost handler, stopping at the first handler that is not
     * an ExtendedHandle or whose inner handler is null.
     */
    static RequestHandler2 getInnermost(RequestHandler2 dataAccess) {
        RequestHandler2 result = dataAccess;
        while (result instanceof ExtendedHandle) {
            RequestHandler2 next = ((ExtendedHandle)result).getDelegate();
            if (next != null)
                result = next;
            else
                break;
        }

        return result;
    }

    /**
     * Returns one line per handler in the chain, indented one space per level. A dynamic proxy is
     * shown as its invocation handler, which must itself be a RequestHandler2 or the cast fails.
     */
    public static String describeChain(RequestHandler2 dataAccess){
        StringBuilder result = new StringBuilder();
        RequestHandler2 current = dataAccess;
        int level = 0;
        while (true){
            if (Proxy.isProxyClass(current.getClass())){
                InvocationHandler h = Proxy.getInvocationHandler(current);
                current = (RequestHandler2)h;
            }
            for (int i=0;i < level;++i)
                result.append(" ");
            result.append("-> ").append(current.getClass().getSimpleName()).append("\n");
            if (current instanceof ExtendedHandle) {
                RequestHandler2 child = ((ExtendedHandle) current).getDelegate();
                if (child != null) {
                    current = child;
                    level++;
                } else {

                    for (int i = 0; i <= level; ++i)
                        result.append(" ");
                    result.append("-> null\n");
                    break;
                }
            } else
                break;
        }
        return result.toString();
    }
}
