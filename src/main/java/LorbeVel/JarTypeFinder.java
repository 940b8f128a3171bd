package LorbeVel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Finds types in one jar file through a class loader over that jar, whose parent is the loader of
 * this class. Other archives are resolved against the jar's folder.
 */
class JarTypeFinder implements QueryBuilder2
{
    private final File jar;
    private final ApiLogger logger;
    private final URLClassLoader loader;

    public JarTypeFinder(String jarPath, ApiLogger logger) throws IOException
    {
        this.jar = new File(jarPath);
        if (!this.jar.isFile())
        {
            throw new FileNotFoundException(jarPath);
        }
        this.logger = logger;
        this.loader = new URLClassLoader(new URL[] { this.jar.toURI().toURL() }, JarTypeFinder.class.getClassLoader());
    }

    @Override
    public QueryBuilder2 from(String archivePath) throws ODataException
    {
        File archive = new File(archivePath);
        if (!archive.isAbsolute())
        {
            archive = new File(this.jar.getAbsoluteFile().getParentFile(), archivePath);
        }
        if (archive.getAbsoluteFile().equals(this.jar.getAbsoluteFile()))
        {
            return this;
        }
        try
        {
            return new JarTypeFinder(archive.getPath(), this.logger);
        }
        catch (IOException e)
        {
            throw new ODataException("rsb:typefinder", "Could not load Jar file '" + archive.getPath() + "'. Reason: " + e.getMessage());
        }
    }

    /** The type from the jar (or the parent loader); null when it cannot be found or linked. */
    @Override
    public MethodLookup limit(String type, int target) throws ODataException
    {
        MethodLookup resolved = new MethodLookup();
        try
        {
            resolved.targetClass = Class.forName(type, true, this.loader);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        catch (NoClassDefFoundError e)
        {
            if (this.logger != null)
            {
                this.logger.logError("JarTypeFinder", "Type '" + type + "' of '" + this.jar.getPath() + "' could not be linked.", e);
            }
            return null;
        }
        return resolved;
    }
}
