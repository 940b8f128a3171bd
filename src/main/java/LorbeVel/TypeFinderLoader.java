package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Resolves archive paths against a base path and caches one JarTypeFinder per resolved path. The
 * Hashtable is synchronized, but the check-then-put is not atomic, so two threads can each load
 * the same jar.
 */
class TypeFinderLoader implements QueryBuilder2
{
    private String path;
    private ApiLogger jarLoader;
    private Hashtable jarFinderCache = new Hashtable();

    public TypeFinderLoader(String path, ApiLogger jarLoad)
    {
        this.path = path;
        this.jarLoader = jarLoad;
    }

    @Override
    public QueryBuilder2 from(String archivePath) throws ODataException
    {
        String url = this.path;
        String assemblyPath = archivePath;
        // Relative archive paths are combined with the base path, so the cache key is always the
        // combined path.
        if (this.isRelativePath(assemblyPath))
        {
            assemblyPath = PathUtil.combine(url, archivePath);
        }

        JarTypeFinder assemblyFinder = (JarTypeFinder)this.jarFinderCache.get(assemblyPath);
        if (assemblyFinder == null)
        {
            try
            {
                assemblyFinder = new JarTypeFinder(assemblyPath, this.jarLoader);
                this.jarFinderCache.put(assemblyPath, assemblyFinder);
            }
            catch (IOException e)
            {
                throw new ODataException("rsb:typefinder", "Could not load Jar file '" + assemblyPath + "'. Reason: " + e.getMessage());
            }
        }

        return assemblyFinder;
    }


    @Override
    public MethodLookup limit(String type, int target) throws ODataException
    {
        // Each target kind needs its own feature flag: 1 needs flag 2, targets 2 to 4 need flag 3,
        // and 5 needs flag 4. Returning null means the type cannot be resolved here.
        if (target == 1 && !FeatureFlags.isEnabled(2))
        {
            return null;
        }
        else if ((target == 2 || target == 4 || target == 3) && !FeatureFlags.isEnabled(3))
        {
            return null;
        }
        else if (target == 5 && !FeatureFlags.isEnabled(4))
        {
            return null;
        }
        else
        {
            MethodLookup resolved = new MethodLookup();

            try
            {
                // Loading initializes the class through this loader's own class loader, not
                // through a jar finder. Missing classes and failed linking both yield null.
                resolved.targetClass = Class.forName(type, true, this.getClass().getClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
            catch (NoClassDefFoundError e)
            {
                return null;
            }

            return resolved;
        }
    }

    private boolean isRelativePath(String assemblyName)
    {
        File file = new File(assemblyName);
        return !file.isAbsolute();
    }
}
