package obnonex.utils;

import java.io.File;

/**
 * Provides a number of useful methods for managing paths for {@link File}s.
 */
public final class FilePathUtils {

    /**
     * No need to use this.
     */
    private FilePathUtils() {
    }

    /**
     * @param path the {@link File} path to convert.
     * @return the corresponding {@link File}.
     */
    public static File normalizedFile(String path) {

        // The path is canonicalized, so "." and ".." segments are resolved before the File is
        // built; a relative path is resolved against the process working directory.
        return new File(normalize(path));
    }

    /**
     * @param parent the base to use.
     * @param child the child path to use.
     * @return the corresponding {@link File}.
     */
    public static File normalizedFile(File parent, String child) {

        // A null parent resolves the child on its own, as the File(File, String) constructor does.
        return new File(normalize(new File(parent, child)));
    }

    /**
     * @param parent the base to use.
     * @param child the child path to use.
     * @return the corresponding {@link File}.
     */
    public static File normalizedFile(String parent, String child) {

        return new File(normalize(parent, child));
    }

    /**
     * Normalizes the given path to a string.
     * 
     * @param path the path to normalize.
     * @return a corresponding path.
     */
    public static String normalize(String path) {

        return normalize(new File(path));
    }

    /**
     * Normalizes the given path to a string.
     * 
     * @param parent the base to use.
     * @param child the child path to use.
     * @return a corresponding path.
     */
    public static String normalize(String parent, String child) {

        return normalize(new File(parent, child));
    }

    /**
     * Normalizes the given path to a string.
     * 
     * @param file the file to normalize.
     * @return the canonical path, or the absolute path if it cannot be resolved.
     */
    public static String normalize(File file) {

        try {

            // Canonicalization can touch the file system and resolve symbolic links, so the result
            // may differ from the absolute path for the same input.
            return file.getCanonicalPath();

        } catch (Exception exception) {

            // If we cant resolve it, just return the absolute path.
            return file.getAbsolutePath();
        }
    }

    /**
     * Take the given String and make it absolute which is relative to the given
     * {@link File}
     * 
     * @param base the {@link File} used to resolve the given path.
     * @param path the path to make absolute.
     * @return the corresponding absolute file path.
     */
    public static String makeAbsolute(File base, String path) {

        // This File is built only to test whether the string is absolute; it is not returned.
        final File pathFile = new File(path);

        if (pathFile.isAbsolute()) {

            // An absolute path is returned exactly as given, without normalization, so "/a/../b"
            // stays unchanged.
            return path;
        }

        // The result is absolute but not canonical: base "/x" and path "../y" give "/x/../y".
        return new File(base, path).getAbsolutePath();
    }

    /**
     * Take the given String and make it absolute which is relative to the given
     * {@link File}
     * 
     * @param base the {@link File} used to resolve the given path.
     * @param path the path to make absolute.
     * @return the corresponding absolute {@link File}.
     */
    public static File makeAbsoluteFile(File base, String path) {

        final File pathFile = new File(path);

        if (pathFile.isAbsolute()) {

            return pathFile;
        }

        // This File is relative when the base is relative; unlike makeAbsolute, getAbsolutePath is
        // never called here.
        return new File(base, pathFile.getPath());
    }

    /**
     * Take the given String and make it absolute which is relative to the given
     * base String.
     * 
     * @param base the string used as a base appender of the given path.
     * @param path the path to make absolute.
     * @return the corresponding absolute {@link File}.
     */
    public static File makeAbsoluteFile(String base, String path) {

        return makeAbsoluteFile(new File(base), path);
    }
}
