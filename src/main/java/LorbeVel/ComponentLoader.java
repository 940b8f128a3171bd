package LorbeVel;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Loads formatters, operations, scripts and functions from the context store; storeType selects
 * the category.
 */
public class ComponentLoader
{
    private static final Object LOCK = new Object();
    /**
     * Caches found methods process-wide, keyed by class, method and argument count.
     */
    private static final Hashtable CACHE = new Hashtable();

    private ApiLogger logger;

    public static Object newInstance(Class<?> cls) throws InstantiationException, IllegalAccessException
    {
        return cls.newInstance();
    }

    public FeedFormatter loadFeedFormatter(String type, CallContext2 context) throws ODataException
    {

        // 4 means feed formatters, 2 formatters, 3 item formatters and 1 operations or functions.
        Object formatter = createInstance(type, 4, context);
        if (formatter == null)
            throw new ODataException("rsb:load_formatter", "The formatter '" + type + "' could not be found.");

        return (FeedFormatter) formatter;
    }

    public Formatter loadFormatter(String type, CallContext2 context) throws ODataException
    {
        Object formatter = createInstance(type, 2, context);
        if (formatter == null)
            throw new ODataException("rsb:load_formatter", "The formatter '" + type + "' could not be found.");

        return (Formatter) formatter;
    }

    public ValueExtractor loadItemFormatter(String type, CallContext2 context) throws ODataException
    {
        Object formatter = createInstance(type, 3, context);
        if (formatter == null)
            throw new ODataException("rsb:load_formatter", "The formatter '" + type + "' could not be found.");

        return (ValueExtractor) formatter;
    }

    public AuthUrlAware loadOperation(String operation, CallContext2 context) throws ODataException
    {
        Object result = createInstance(operation, 1, context);
        if (result == null)
            throw new ODataException("rsb:load_operation", "The operation '" + operation + "' could not be found.");

        return (AuthUrlAware) result;
    }

    public SourceReader loadCompiledScript(String type, CallContext2 context) throws ODataException
    {
        MethodLookup lookup = context.getStore().openFile(type, 5);
        if (lookup == null || lookup.targetClass == null)
            throw new ODataException("rsb:load_compiled_script", "The compiled script type '" + type + "' could not be found.");

        try
        {
            return (SourceReader) newInstance(lookup.targetClass);
        }
        catch (Exception e)
        {
            if (logger != null)
            {
                logger.logException("Error while instantiating compiled script object", e);
            }
            throw new ODataException("rsb:load_compiled_script", "Unable to instantiate class " + type + ". " + e.getMessage());
        }
    }

    public Method loadFunction(String className, String methodName, String[] arguments, CallContext2 context) throws ODataException
    {
        // The key holds only the argument count, so overloads with the same arity share one cache
        // entry. Null arguments count as 0.
        String key = className + "." + methodName + ":" + (arguments == null ? 0 : arguments.length);

        // The check and the later put are not atomic, so two threads may both look the method up;
        // the last put wins.
        synchronized (LOCK)
        {
            if (CACHE.containsKey(key))
                return (Method) CACHE.get(key);
        }

        MethodLookup lookup = context.getStore().openFile(className, 1);
        if (lookup == null || lookup.targetClass == null)
            throw new ODataException("rsb:load_function", "The function type '" + className + "' could not be found.");

        Method method = lookup.findMethod(methodName, arguments);
        if (method == null)
            throw new ODataException("rsb:load_function", "The function '" + methodName + "' could not be found.");

        synchronized (LOCK)
        {
            CACHE.put(key, method);
        }

        return method;
    }

    Object createInstance(String operation, int storeType, CallContext2 context) throws ODataException
    {
        ObjectStore store = context.getStore();

        MethodLookup obj = null;

        String operationName = operation;
        // A normalized name is used only for operations; the formatter lookups below use the raw
        // name.
        String normal = ItemUtils.normalizeName(operation);
        if (normal != null)
            operationName = normal;

        // obj is always null at this point, so the branch depends only on storeType.
        if (obj == null && (storeType == 2 || storeType == 3 || storeType == 4))
        {
            String prefix = "";
            if (storeType == 2)
            {
                prefix = "rssbus.formatters.";
            }
            else if (storeType == 3)
            {
                prefix = "rssbus.itemformatters.";
            }
            else if (storeType == 4)
            {
                prefix = "rssbus.feedformatters.";
            }

            if (obj == null)
            {
                // Tries the lowercased name with the prefix, then the name as given with the
                // prefix, then the bare name.
                obj = store.openFile(prefix + operation.toLowerCase(), storeType);
            }

            if (obj == null)
            {
                obj = store.openFile(prefix + operation, storeType);
            }

            if (obj == null)
            {
                obj = store.openFile(operation, storeType);
            }
        }
        else
        {
            if (obj == null)
            {
                // Operations try the "rssbus." name first, then the bare name.
                obj = store.openFile("rssbus." + operationName, storeType);
            }

            if (obj == null)
            {
                obj = store.openFile(operationName, storeType);
            }
        }

        try
        {
            // Returns null when nothing is found, so callers raise their own "not found" errors;
            // only instantiation failures throw here.
            if (obj == null || obj.targetClass == null)
            {
                return null;
            }
            return newInstance(obj.targetClass);
        }
        catch (Exception e)
        {
            if (logger != null)
            {
                logger.logException("Error while instantiating operation/formatter object", e);
            }
            throw new ODataException("rsb:load_operation", "Unable to instantiate class " + operation + ". " + e.getMessage());
        }
    }
}
