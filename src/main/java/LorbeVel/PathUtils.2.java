package LorbeVel;

import java.io.File;

/**
 * Provides methods for combining file paths.
 */
class PathUtils
{

    /**
     * @return The folder for temporary files (the <code>java.io.tmpdir</code> property).
     */
    public static String tempDirectory()
    {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Combines a directory and a file name. If either value is empty the other is returned; if
     * <code>filename</code> starts with '\' or '/' it is returned as is. Otherwise the two are joined
     * with the system's file separator.
     *
     * @param dir      One part of the full file name.
     * @param filename The rest of the file name.
     */
    public static String joinPaths(String dir, String filename)
    {
        // Null and empty are treated the same; when both are empty, filename is returned.
        if (dir == null || dir.length() == 0)
            return filename;
        else if (filename == null || filename.length() == 0)
            return dir;
        else if (filename.startsWith("\\") || filename.startsWith("/"))
            return filename;
        else
        {
            // Accept both '\' and '/' as separators in the input.
            String tmp = dir.replaceAll("\\\\", "/");
            String ours = filename.replaceAll("\\\\", "/");
            String theRetVal = tmp;
            if (!theRetVal.endsWith("/"))
                theRetVal += "/";
            theRetVal = theRetVal + ours;

            // In a replaceAll replacement a backslash is an escape, so it is doubled. Example:
            // "C:\tmp" and "a/b" give "C:/tmp/a/b", which becomes "C:\tmp\a\b" where the separator
            // is '\'.
            return theRetVal.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
        }
    }


}
