package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file service of the script runtime: the files it holds are read through it and their
 * modification times asked of it (ResultCache checks its cache files and their dependencies so).
 */
interface FileAccess
{
    /** The time the file was last changed, in milliseconds; fails when there is no such file. */
    long lastModified(String path) throws IOException, ODataException;

    /** Opens path; mode "r" reads, append applies to writing modes only. */
    InputStream open(String path, String mode, boolean append) throws IOException, ODataException;
}
