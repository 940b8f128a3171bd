package LorbeVel;

import java.io.File;

/**
 * FILESIZE(path): returns the byte length of an existing, accessible file.
 */
public class FileSizeFunction2 extends AbstractFunction {
    public FileSizeFunction2() {
        super("FILESIZE", -5, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        checkArgs(args);

        String path = FormatUtil.toStringValue(args[0], (String) null);
        if (StringUtils.isNullOrEmpty(path))
            throw ErrorMessages4.createException("Function", "The URI is invalid '{0}'.", new Object[]{""});

        path = StringUtils.normalizePath(path);
        File fp;
        try {
            fp = new File(path);
        } catch (Exception e) {
            throw ErrorMessages4.createException("Function", "The URI is invalid '{0}'.", new Object[]{path});
        }

        // Missing files, directories and paths that cannot be reached all give the same invalid
        // URI error.
        if (StringUtils.isAccessible(fp) == false || fp.isFile() == false)
            throw ErrorMessages4.createException("Function", "The URI is invalid '{0}'.", new Object[]{path});

        return fp.length();
    }
}
